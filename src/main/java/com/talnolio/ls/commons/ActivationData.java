/*
 * Immutable record of the four activation values (first name, last name, email and company) with a
 * combined display name.
 */
package com.talnolio.ls.commons;

/**
 * Who activated this License Server.
 */
public class ActivationData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String company;

  public ActivationData(String firstName, String lastName, String email, String company) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.company = company;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getCompany() {
    return company;
  }

  public String getFullName() {
    // A null part prints as "null" through string concatenation, and no trimming is done.
    return firstName + " " + lastName;
  }
}
