package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.AnswerType;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalActivityType;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalActivityVerification;
import de.talletec.qu.crowdmaqa.android.model.util.SelectionStyle;
import de.talletec.qu.crowdmaqa.android.model.util.UploadFileType;

import java.io.Serializable;
import java.util.List;

/**
 * Represents an answer format specification.
 * There are several types of answers and certain settings may apply to some answer types and not others!
 */
public class AnswerSpecification implements Serializable {
    /**
     * Tells which external activity was supposed to be done.
     */
    private ExternalActivityType activityType;
    /**
     * A regular expression used to check answers entered as freetext.
     */
    private String answerFormatRegex;
    /**
     * A default text presented in a text input field.
     */
    private String defaultText;
    /**
     * The specification of a file to upload.
     */
    private AnswerSpecification fileuploadSpecification;
    /**
     * The specification of an accompanying freetext field.
     */
    private AnswerSpecification freetextSpecification;
    /**
     * The kind of file to upload.
     */
    private UploadFileType kind;
    /**
     * The number of maximum characters for freetext fields.
     */
    private int length;
    /**
     * The maximal size in bytes of a file to be uploaded.
     */
    private long maxFileSize;
    /**
     * The maximal number of items that may be selected in a multiple answer selection style question.
     */
    private int maxSelectionCount;
    /**
     * The mime type a file to be uploaded must have.
     */
    private String mimeType;
    /**
     * The minimum size in bytes of a file to be uploaded.
     */
    private long minFileSize;
    /**
     * The minimal number of items that must be selected in a multiple answer selection style question.
     */
    private int minSelectionCount;
    /**
     * The suggested number of lines to be displayed for freetext fields.
     */
    private int numberOfLinesSuggestion;
    /**
     * Additional parameters of an external activity.
     */
    private List<ActivityParameter> parameters;
    /**
     * A text placed inside a text input field.
     */
    private String preFillText;

    /**
     * For multiple choice styles these are the fixed values that can be selected.
     */
    private List<SelectionValue> selectableValues;
    /**
     * The list of slider specifications.
     */
    private List<Slider> sliders;
    /**
     * Tells which suggested style to use for a multiple answer selection style question.
     */
    private SelectionStyle suggestedStyle;
    /**
     * The general type of answer to be submitted by the user.
     */
    private AnswerType type;
    /**
     * The verification method used for an external activity task.
     */
    private ExternalActivityVerification verification;
    /**
     * Indicates if the freetext field requires a numeric input.
     */
    private boolean isNumeric;

    public ExternalActivityType getActivityType() {
        return activityType;
    }

    public String getAnswerFormatRegex() {
        return answerFormatRegex;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public AnswerSpecification getFileuploadSpecification() {
        return fileuploadSpecification;
    }

    public AnswerSpecification getFreetextSpecification() {
        return freetextSpecification;
    }

    public UploadFileType getKind() {
        return kind;
    }

    public int getLength() {
        return length;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxSelectionCount() {
        return maxSelectionCount;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    public int getMinSelectionCount() {
        return minSelectionCount;
    }

    public int getNumberOfLinesSuggestion() {
        return numberOfLinesSuggestion;
    }

    public List<ActivityParameter> getParameters() {
        return parameters;
    }

    public String getPreFillText() {
        return preFillText;
    }

    public List<SelectionValue> getSelectableValues() {
        return selectableValues;
    }

    public List<Slider> getSliders() {
        return sliders;
    }

    public SelectionStyle getSuggestedStyle() {
        return suggestedStyle;
    }

    public AnswerType getType() {
        return type;
    }

    public ExternalActivityVerification getVerification() {
        return verification;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public void setActivityType(ExternalActivityType activityType) {
        this.activityType = activityType;
    }

    public void setAnswerFormatRegex(String answerFormatRegex) {
        this.answerFormatRegex = answerFormatRegex;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setFileuploadSpecification(AnswerSpecification fileuploadSpecification) {
        this.fileuploadSpecification = fileuploadSpecification;
    }

    public void setFreetextSpecification(AnswerSpecification freetextSpecification) {
        this.freetextSpecification = freetextSpecification;
    }

    public void setKind(UploadFileType kind) {
        this.kind = kind;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxSelectionCount(int maxSelectionCount) {
        this.maxSelectionCount = maxSelectionCount;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMinFileSize(long minFileSize) {
        this.minFileSize = minFileSize;
    }

    public void setMinSelectionCount(int minSelectionCount) {
        this.minSelectionCount = minSelectionCount;
    }

    public void setNumberOfLinesSuggestion(int numberOfLinesSuggestion) {
        this.numberOfLinesSuggestion = numberOfLinesSuggestion;
    }

    public void setNumeric(boolean isNumeric) {
        this.isNumeric = isNumeric;
    }

    public void setParameters(List<ActivityParameter> parameters) {
        this.parameters = parameters;
    }

    public void setPreFillText(String preFillText) {
        this.preFillText = preFillText;
    }

    public void setSelectableValues(List<SelectionValue> selectableValues) {
        this.selectableValues = selectableValues;
    }

    public void setSliders(List<Slider> sliders) {
        this.sliders = sliders;
    }

    public void setSuggestedStyle(SelectionStyle suggestedStyle) {
        this.suggestedStyle = suggestedStyle;
    }

    public void setType(AnswerType type) {
        this.type = type;
    }

    public void setVerification(ExternalActivityVerification verification) {
        this.verification = verification;
    }
}
