package de.talletec.qu.crowdmaqa.android.model;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Models the app keeps as Serializable go through an object stream (a bundle or saved file) with what the backend sends. */
public class ModelSerializationTest {
    final Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    <T extends Serializable> T copy(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void jobProfileTaskAndAnswerLogGoThroughAnObjectStream() throws Exception {
        Job job = gson.fromJson("{\"id\":2001,\"title\":\"Survey\",\"provider\":{\"id\":\"prov-1\",\"name\":\"Acme Research\"}}", Job.class);
        assertEquals("Acme Research", copy(job).getProvider().getName());

        Profile profile = gson.fromJson("{\"id\":1001,\"preferences\":{\"categories\":[\"SURVEY\"],\"minEur\":0.5},"
                + "\"stats\":{\"acceptedAnswers\":3}}", Profile.class);
        Profile restored = copy(profile);
        assertEquals("[SURVEY]", restored.getPreferences().getCategories().toString());
        assertEquals(3, restored.getStats().getAcceptedAnswers());

        Task task = gson.fromJson("{\"id\":4002,\"questions\":[{\"id\":14,\"answerSpecification\":{\"type\":\"SLIDER\","
                + "\"sliders\":[{\"id\":141,\"maxValue\":10}]}}]}", Task.class);
        assertEquals(10, copy(task).getQuestions().get(0).getAnswerSpecification().getSliders().get(0).getMaxValue());

        AnswerPackage answers = new AnswerPackage(4001, Arrays.asList((Answer) new AnswerDetails(41)));
        AnswerLog log = new AnswerLog();
        ClickRecord click = new ClickRecord();
        click.setElement("bt_next");
        log.setClickStream(Arrays.asList(click));
        answers.setLog(log);
        assertEquals("bt_next", copy(answers).getLog().getClickStream().iterator().next().getElement());
    }
}
