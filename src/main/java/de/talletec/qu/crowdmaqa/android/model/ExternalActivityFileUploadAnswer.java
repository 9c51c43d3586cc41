package de.talletec.qu.crowdmaqa.android.model;

public class ExternalActivityFileUploadAnswer extends AnswerDetails {
    private UploadState state;

    public ExternalActivityFileUploadAnswer (String answerType, long qid, UploadState state) {
        questionId = qid;
        code = answerType;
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
