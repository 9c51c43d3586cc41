/*
 * Acquisition channels, each paired with a display label. SELECT holds a prompt text rather than a
 * real channel.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum Channel {
  SELECT("Where do you know us from?"),
  FRIENDS("Recommended by Friends"),
  TWITTER("Twitter"),
  FACEBOOK("Facebook"),
  LINKEDIN("LinkedIn"),
  SOCIAL_NETWORK("Other Social Networks"),
  GOOGLE_PLAY("Google Play Store"),
  WEBSITE("Website"),
  PRESS_ARTICLE("Press Article"),
  BLOG("Blog Post"),
  WEB_AD("Online Advertisement (e.g. Banner)"),
  ADVERTISEMENT("Offline Advertisement (e.g. Poster)"),
  FLYER("Flyer"),
  INTERNET_SEARCH("Internet Search"),
  NEWSLETTER_CROWDEE("Newsletter (Questfolk)"),
  NEWSLETTER_OTHER("Newsletter (other)"),
  JOB_BOARD_ONLINE("Job Board (online)"),
  JOB_BOARD_OFFLINE("Job Board (offline)"),
  OTHER("Other");

  private String fullName;
  
  Channel(String fullname) {
    this.fullName = fullname;
  }
  
  public final String getFullName() {
    return fullName;
  }

  /**
   * Returns the label, not the constant name, so code that converts back with valueOf must use
   * name() instead of toString().
   */
  @Override
  public final String toString() {
    return fullName;
  }
}
