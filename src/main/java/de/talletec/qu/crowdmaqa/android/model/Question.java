/*
 * Describes one question of a task form, with its content, display name, hint, media, answer
 * specification, required flag and nesting condition. Only getters and setters are present, so the
 * values are stored and handed back unchanged. The numeric id is a long that identifies the
 * question, while name identifies it inside its question form. Because the class is Serializable,
 * the AnswerSpecification and QuestionMedia objects it refers to must be serializable as well for
 * Java serialization of a question to succeed.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.List;

public class Question implements Serializable{

    /**
     * Defines what kind of answer the question expects; null until set.
     */
    private AnswerSpecification answerSpecification;
    /**
     * The question body as a plain string; no format is checked here.
     */
    private String content;
    private String displayName;
    /* A hint for the worker  */
    private String hint;
    /**
     * Id of the question.
     */
    private long id;
    /**
     * A primitive boolean, so a question is optional (false) unless setRequired(true) is called.
     */
    private boolean isRequired;
    /**
     * Media attached to the question, stored as the caller's list without copying.
     */
    private List<QuestionMedia> media;
    /* The identifier of the question inside the question form. */
    private String name;
    /**
     * Nesting condition of the question.
     */
    private String nestingCondition;

    public AnswerSpecification getAnswerSpecification() {
        return answerSpecification;
    }

    public String getContent() {
        return content;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHint() {
        return hint;
    }

    public long getId() {
        return id;
    }

    public List<QuestionMedia> getMedia() {
        return media;
    }

    public String getName() {
        return name;
    }

    public String getNestingCondition() {
        return nestingCondition;
    }

    /**
     * Getter follows the boolean isX convention and so drops the field's own "is" prefix.
     */
    public boolean isRequired() {
        return isRequired;
    }

    public void setAnswerSpecification(AnswerSpecification answerSpecification) {
        this.answerSpecification = answerSpecification;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMedia(List<QuestionMedia> media) {
        this.media = media;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNestingCondition(String nestingCondition) {
        this.nestingCondition = nestingCondition;
    }

    /**
     * Pairs with isRequired(); both read and write the same isRequired field.
     */
    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }
}
