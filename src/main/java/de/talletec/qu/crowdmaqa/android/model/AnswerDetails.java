package de.talletec.qu.crowdmaqa.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Note that this class must be compatible to the {@link Answer} class as it extends {@code Answer} without overwriting fields.
 */
public class AnswerDetails extends Answer {
    /**
     * The selected values; their ids are kept in {@code selectionIdentifiers}.
     */
    private List<SelectionValue> selectionValues;

    public AnswerDetails() {
    }

    /**
     * Generic external activity response.
     *
     * @param code       the code to write into the external activity field
     * @param questionId the id of the question this answer is responding to
     */
    public AnswerDetails(String code, long questionId) {
        this.questionId = questionId;
        this.type = "EXTERNAL_ACTIVITY";
        this.code = code;
    }

    /**
     * External activity response with a file reference.
     *
     * @param questionId        the id of the question this answer is responding to
     * @param code              the code to write into the external activity field
     * @param mobileInstallFile the file identifier to reference
     */
    public AnswerDetails(String code, long questionId, String mobileInstallFile) {
        this.questionId = questionId;
        this.type = "EXTERNAL_ACTIVITY";
        this.code = code;
        this.fileId = mobileInstallFile;
    }

    /**
     * Fileupload response.
     *
     * @param questionId   the id of the question this answer is responding to
     * @param fileReferenceId the file identifier to reference
     */
    public AnswerDetails(long questionId, long x, String fileReferenceId) {
        this.questionId = questionId;
        this.type = "FILEUPLOAD";
        this.fileId = fileReferenceId;
    }

    /**
     * Information (or intro) response.
     *
     * @param questionId the id of the question this answer is responding to
     */
    public AnswerDetails(long questionId) {
        this.questionId = questionId;
        this.type = "INFO";
    }


    /**
     * Freetext response.
     *
     * @param questionId the id of the question this answer is responding to
     * @param freetext   the freetext to write into the freetext field
     */
    public AnswerDetails(long questionId, String freetext) {
        this.questionId = questionId;
        this.type = "FREETEXT";
        setFreetext(freetext);
    }

    /**
     * Selection response for multiple choice style questions including a freetext option.
     *
     * @param questionId          the id of the question this answer is responding to
     * @param selectionValues     the list of selected selection values
     * @param freetextfields      the text for the checkbox with a freetext field
     */
    public AnswerDetails(long questionId, List<SelectionValue> selectionValues, String freetextfields) {
        this.questionId = questionId;
        this.type = "SELECTION";
        this.selectionValues = selectionValues;
        selectionValuesToIds();

        setFreetext(freetextfields);
    }

    /**
     * Selection response for multiple choice style questions.
     *
     * @param questionId      the id of the question this answer is responding to
     * @param selectionValues the list of selected selection values
     */
    public AnswerDetails(long questionId, List<SelectionValue> selectionValues) {
        this.questionId = questionId;
        this.type = "SELECTION";
        this.selectionValues = selectionValues;
        selectionValuesToIds();
    }

    /**
     * Slider type response.
     *
     * @param values     the list of values to be set (one per slider)
     * @param questionId the id of the question this answer is responding to
     */
    public AnswerDetails(List<SliderValue> values, long questionId) {
        this.questionId = questionId;
        this.type = "SLIDER";
        this.values = values;
    }

    private void selectionValuesToIds() {
        // make sure the related selection ids are up to date when referenced...
        if (selectionValues != null) {
            this.selectionIdentifiers = new ArrayList<Long>();
            for (SelectionValue selectedValue : selectionValues) {
                this.selectionIdentifiers.add(selectedValue.getId());
            }
        }
    }

    public List<SelectionValue> getSelectionValues() {
        return selectionValues;
    }

    /**
     * Checks if this answer detail matches the given string value.
     *
     * @param selectedValue the string value to check against
     * @return {@code true} if it matches, {@code false} otherwise
     */
    public boolean match(String selectedValue) {
        if (selectionValues == null || selectionValues.size() <= 0) {
            return freetext != null && freetext.equalsIgnoreCase(selectedValue);
        } else {
            for (SelectionValue selectionValue : selectionValues) {
                if (selectionValue.getName().equalsIgnoreCase(selectedValue)) {
                    return true;
                }
            }
            return freetext != null && freetext.equalsIgnoreCase(selectedValue);
        }
    }

    public void setSelectionValues(List<SelectionValue> selectedValues) {
        this.selectionValues = selectedValues;
    }
}
