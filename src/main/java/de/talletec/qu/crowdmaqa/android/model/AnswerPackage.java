package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a packet of answers for a specific task.
 */
public class AnswerPackage implements Serializable {

    /**
     * The list of answers of this package.
     */
    private List<Answer> answers;
    /**
     * The id of the task these answers are associated with.
     */
    private long taskId;

    /**
     * A timestamp for when this package was created.
     */
    private String created;
    /**
     * This is the id of the package.
     */
    private long id;
    /**
     * The log of user activity, if it is included.
     */
    private AnswerLog log;
    /**
     * The manufacturer of the device that submitted these answers.
     */
    private String manufacturer;
    /**
     * The model of the device that submitted these answers.
     */
    private String model;
    /**
     * The resolution of the device that submitted these answers.
     */
    private String resolution;
    /**
     * The status of the answers.
     */
    private String status;
    /**
     * The swymer id of the swymer providing these answers.
     */
    private long swymerId;

    public AnswerPackage() {
    }

    public AnswerPackage(long taskId, Collection<AnswerDetails> answers) {
        this.taskId = taskId;
        this.answers = new ArrayList<Answer>(answers);
    }

    public AnswerPackage(long taskId, List<Answer> answers) {
        this.taskId = taskId;
        this.answers = answers;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public String getCreated() {
        return created;
    }

    public long getId() {
        return id;
    }

    public AnswerLog getLog() {
        return log;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getResolution() {
        return resolution;
    }

    public String getStatus() {
        return status;
    }

    public long getSwymerId() {
        return swymerId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLog(AnswerLog log) {
        this.log = log;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSwymerId(long swymerId) {
        this.swymerId = swymerId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
