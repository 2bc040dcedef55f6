// Stand-in for Firebase (FirebaseOptions): Google's SDK and servers can't be had here. See README.
package com.google.firebase;

/** What identifies the app to Firebase, as read from google-services.json. */
public final class FirebaseOptions {
  private final String projectId;
  private final String gcmSenderId;
  private final String applicationId;
  private final String apiKey;

  private FirebaseOptions(Builder builder) {
    projectId = builder.projectId;
    gcmSenderId = builder.gcmSenderId;
    applicationId = builder.applicationId;
    apiKey = builder.apiKey;
  }

  /**
   * Only the sender id has a getter here; Firebase's FirebaseOptions exposes every field.
   */
  public String getGcmSenderId() {
    return gcmSenderId;
  }

  public static final class Builder {
    private String projectId;
    private String gcmSenderId;
    private String applicationId;
    private String apiKey;

    public Builder setProjectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public Builder setGcmSenderId(String gcmSenderId) {
      this.gcmSenderId = gcmSenderId;
      return this;
    }

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public Builder setApiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public FirebaseOptions build() {
      // Nothing is checked here, while Firebase's build fails when the application id is empty.
      return new FirebaseOptions(this);
    }
  }
}
