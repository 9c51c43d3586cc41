package de.talletec.qu.crowdmaqa.android.util.expression;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import de.talletec.qu.crowdmaqa.android.model.AnswerDetails;
import de.talletec.qu.crowdmaqa.android.model.SelectionValue;
import de.talletec.qu.crowdmaqa.android.model.SliderValue;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest {
    final HashMap<String, AnswerDetails> answers = new HashMap<>();

    {
        answers.put("age", new AnswerDetails(1, "34"));
        answers.put("drink", new AnswerDetails(2, Arrays.asList(new Gson().fromJson(
                "{\"id\":31,\"name\":\"coffee\",\"value\":\"Coffee\"}", SelectionValue.class))));
        answers.put("rating", new AnswerDetails(Arrays.asList(new SliderValue(141, 4)), 3));
    }

    /** Each condition is followed by what it must give. */
    void check(Object... cases) {
        for (int i = 0; i < cases.length; i += 2) {
            assertEquals((String) cases[i], cases[i + 1], new ExpressionEvaluator().evaluate((String) cases[i], answers));
        }
    }

    @Test
    public void comparesNumbersAndTexts() {
        check("$age == 34", true, "$age != 34", false, "$age > 33", true, "$age > 34", false,
                "$age >= 34", true, "$age < 34", false, "$age <= 34", true, "35 > $age", true,
                "$rating < 5", true, "$rating >= 5", false,
                "$drink == \"COFFEE\"", true, "$drink != \"coffee\"", false, "$drink == \"tea\"", false,
                "$drink > \"coffee\"", false, "$missing == 1", false);
    }

    @Test
    public void combinesWithAndOrParenthesesAndValue() {
        check("$age == 34 && $drink == \"coffee\"", true, "$age == 34 && $drink == \"tea\"", false,
                "$age == 1 || $drink == \"coffee\"", true, "$age == 1 || $drink == \"tea\"", false,
                "($age == 1 || $rating == 4) && $drink == \"coffee\"", true,
                "$drink == \"tea\" || ($age > 30 && $rating > 3)", true,
                "(($age == 34))", true,
                "$age.value == 34", true, "$rating.value > 3 && $age.value < 30", false);
    }
}
