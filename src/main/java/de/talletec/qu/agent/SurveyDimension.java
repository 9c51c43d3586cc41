package de.talletec.qu.agent;

/**
 * This enum defines the key values for predefined survey dimensions.
 * 
 */
public enum SurveyDimension {

	/**
	 * The degree to which a user believes that a task was performed properly.
	 */
	ACCURACY,

	/**
	 * The degree to which a user believes that all aspects of a task were performed.
	 */
	COMPLETENESS,

	/**
	 * The degree to which a user believes that a task was performed quickly.
	 */
	TIME,

	/**
	 * The degree to which a user believes they have expended more effort than necessary to perform a task.
	 */
	COST,

	/**
	 * The degree to which a users believes a task is difficult.
	 */
	DIFFICULTY,

	/**
	 * The level of stress a user believes they experience.
	 */
	STRESS,

	/**
	 * The rating a user gives to the quality of the user interface.
	 */
	RATING,

	/**
	 * The level of user satisfaction.
	 */
	SATISFACTION,

	/**
	 * The user's mood.
	 */
	MOOD,

	/**
	 * A custom dimension.
	 */
	CUSTOM_1,

	/**
	 * A custom dimension.
	 */
	CUSTOM_2,

	/**
	 * A custom dimension.
	 */
	CUSTOM_3
}
