/*
 * Records an answer to an external-activity question. The constructor fills the inherited question
 * id and code, fixes the type to "EXTERNAL_ACTIVITY", and stores an upload state that the setter
 * can change later.
 */
package de.talletec.qu.crowdmaqa.android.model;

public class ExternalActivityFileUploadAnswer extends AnswerDetails {
    private UploadState state;

    public ExternalActivityFileUploadAnswer (String code, long qid, UploadState state) {
        questionId = qid;
        this.code = code;
        type = "EXTERNAL_ACTIVITY";
        this.state = state;
    }

    public UploadState getState() {
        return state;
    }

    public void setState(UploadState state) {
        this.state = state;
    }
}
