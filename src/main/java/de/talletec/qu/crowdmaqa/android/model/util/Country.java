package de.talletec.qu.crowdmaqa.android.model.util;

public enum Country {
  SELECT("Select country"),
  DE("Germany"),
  AT("Austria"),
  CH("Switzerland"),
  FR("France"),
  IT("Italy"),
  NL("Netherlands"),
  GB("United Kingdom"),
  US("United States");

  private String fullName;

  Country(String fullName) {
    this.fullName = fullName;
  }

  @Override
  public final String toString() {
    return fullName;
  }
}
