/*
 * Answer to a file-upload question that records the question id and the current upload state.
 */
package de.talletec.qu.crowdmaqa.android.model;

public class FileUploadAnswer  extends AnswerDetails{

    private UploadState state;

    /**
     * Fills the inherited questionId and type fields and fixes the type tag to "FILEUPLOAD" for
     * every instance.
     */
    public FileUploadAnswer(long qid, UploadState state) {
        questionId = qid;
        type = "FILEUPLOAD";
        this.state = state;
    }

    public UploadState getState() {
        return state;
    }

    public void setState(UploadState state) {
        this.state = state;
    }
}
