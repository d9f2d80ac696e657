// Stand-in for the push service's client library (Firebase Cloud Messaging needs Google Play
// services and Google's servers, which can't run here). Only the members the app calls.
package com.google.firebase;

import java.util.Objects;

public final class FirebaseOptions {
    private final String apiKey, applicationId, projectId, gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey; applicationId = builder.applicationId;
        projectId = builder.projectId; gcmSenderId = builder.gcmSenderId;
    }

    public String getProjectId() { return projectId; }

    @Override public boolean equals(Object other) {
        if (!(other instanceof FirebaseOptions)) return false;
        FirebaseOptions that = (FirebaseOptions) other;
        return Objects.equals(apiKey, that.apiKey) && Objects.equals(applicationId, that.applicationId)
                && Objects.equals(projectId, that.projectId) && Objects.equals(gcmSenderId, that.gcmSenderId);
    }

    @Override public int hashCode() { return Objects.hash(apiKey, applicationId, projectId, gcmSenderId); }

    public static final class Builder {
        private String apiKey, applicationId, projectId, gcmSenderId;
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public FirebaseOptions build() {
            // All four values are required here; the real builder lets the project and sender IDs
            // stay null.
            if (apiKey == null || applicationId == null || projectId == null || gcmSenderId == null)
                throw new IllegalArgumentException("Incomplete push options.");
            return new FirebaseOptions(this);
        }
    }
}
