package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * This is the general, simple response class.
 * It is a simplified version of the {@link AnswerDetails} class and {@code AnswerDetails} extends this simple response.
 */
public class Answer implements Serializable {

    protected String code;
    protected String fileId;
    protected String freetext;
    /**
     * The id of the question this answer response is responding to.
     */
    protected long questionId;
    /**
     * If the answer contains selected values, those values will be referenced here.
     * The selection is the set of ids of the selected values.
     */
    protected List<Long> selectionIdentifiers;
    /**
     * The general type of the answer as a string.
     */
    protected String type;
    protected List<SliderValue> values;

    public String getCode() {
        return code;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFreetext() {
        return freetext;
    }

    public long getQuestionId() {
        return questionId;
    }

    /**
     * The stored list itself is returned, so changes by the caller change this answer.
     */
    public List<Long> getSelectionIdentifiers() {
        return selectionIdentifiers;
    }

    public String getType() {
        return type;
    }

    public List<SliderValue> getValues() {
        return values;
    }

    /**
     * Each CR or LF becomes the two characters backslash and n, so the stored code is a single
     * line. "a\r\nb" becomes a, \n, \n, b, because both breaks are replaced. A null code stays
     * null.
     */
    public void setCode(String code) {
        if (code != null) {
            this.code = code.replaceAll("[\n\r]", "\\\\n");
        } else {
            this.code = null;
        }
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFreetext(String freetext) {
        this.freetext = freetext;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setSelectionIdentifiers(List<Long> selectionIdentifiers) {
        this.selectionIdentifiers = selectionIdentifiers;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValues(List<SliderValue> values) {
        this.values = values;
    }
}
