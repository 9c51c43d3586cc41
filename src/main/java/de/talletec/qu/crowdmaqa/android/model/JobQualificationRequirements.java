/*
 * Describes one qualification condition a job sets through a comparator, a field, a name, a type
 * id and a value.
 */
package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class JobQualificationRequirements {
    private String comparator;
    private String qualificationField;
    private String qualificationName;
    private String qualificationTypeId;
    private String value;

    /**
     * Joins the fields with " - ", and string concatenation writes any null field as "null".
     */
    @Override
    public String toString() {
        return qualificationTypeId + " - " + qualificationField + " - " + qualificationField + " - "
        + qualificationName + " - " + qualificationField + " - " + comparator + " - " + value;
    }
}
