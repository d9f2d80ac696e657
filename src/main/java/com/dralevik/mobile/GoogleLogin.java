/*
 * Runs Google sign-in through the Android Credential Manager, and clears the stored credential
 * state on sign-out. begin first asks the server for a challenge. It then shows the Google account
 * picker with that challenge's client ID and nonce, and posts the returned ID token back together
 * with the challenge. Each asynchronous step checks that the screen view is still attached, so
 * results that arrive after the user leaves are dropped; failure re-enables the button and shows a
 * message.
 */
package com.dralevik.mobile;

import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

final class GoogleLogin {
  /**
   * The button stays disabled for the whole flow and is re-enabled only through failure; on
   * success the caller's done runnable runs instead. The link flag changes only the intent sent to
   * the server.
   */
  static void begin(MainActivity app, View screen, Button button, TextView status, boolean link, Runnable done) {
    button.setEnabled(false);
    status.setText("Opening Google sign-in…");
    app.async(() -> app.api.post("account-auth/google-start", DralevikApi.object("app", "customer", "surface", "android", "intent", link ? "link" : "sign-in")), challenge -> {
      // A detached screen means the user has left, so no picker is shown.
      if (!screen.isAttachedToWindow()) return;
      CancellationSignal cancellation = new CancellationSignal();
      // Cancel the pending credential request once the screen goes away.
      screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {}
        @Override public void onViewDetachedFromWindow(View view) {
          cancellation.cancel();
          view.removeOnAttachStateChangeListener(this);
        }
      });
      GetSignInWithGoogleOption google = new GetSignInWithGoogleOption.Builder(challenge.optString("clientId"))
          .setNonce(challenge.optString("nonce"))
          .build();
      GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(google).build();
      // Callbacks are delivered through runOnUiThread, so onResult and onError can touch views
      // directly.
      CredentialManager.create(app).getCredentialAsync(app, request, cancellation, app::runOnUiThread, new CredentialManagerCallback<>() {
        public void onResult(GetCredentialResponse response) {
          if (!screen.isAttachedToWindow()) return;
          try {
            var credential = response.getCredential();
            // Only a custom credential of the Google ID token type is accepted; anything else is
            // thrown and reported by the catch below as a generic verification failure.
            if (!(credential instanceof CustomCredential custom) ||
                !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(custom.getType()))
              throw new IllegalArgumentException("Google did not return a sign-in credential.");
            String idToken = GoogleIdTokenCredential.createFrom(custom.getData()).getIdToken();
            // The server gets back the challenge it issued, paired with the token from the picker
            // that was built with its nonce.
            JSONObject result = DralevikApi.object("app", "customer", "challenge", challenge.optString("challenge"), "credential", idToken, "surface", "android");
            app.async(() -> app.api.post("account-auth/google-sign-in", result), output -> {
              if (screen.isAttachedToWindow()) done.run();
            }, error -> failure(screen, button, status, MainActivity.message(error)));
          } catch (Exception e) {
            failure(screen, button, status, "Google could not verify this account. Try again.");
          }
        }

        public void onError(GetCredentialException error) {
          // A user cancellation shows no message; every other credential error points the user to
          // email sign-in.
          failure(screen, button, status, error instanceof GetCredentialCancellationException
              ? "" : "Google sign-in is unavailable on this device. You can use email.");
        }
      });
    }, error -> failure(screen, button, status, MainActivity.message(error)));
  }

  private static void failure(View screen, Button button, TextView status, String message) {
    if (!screen.isAttachedToWindow()) return;
    button.setEnabled(true);
    status.setText(message);
  }

  static void clear(MainActivity app) {
    // Nothing is cleared when MainActivity.OFFICE is set; otherwise the clear request's result and
    // any error are ignored.
    if (MainActivity.OFFICE) return;
    CredentialManager.create(app).clearCredentialStateAsync(
        new ClearCredentialStateRequest(), null, app::runOnUiThread,
        new CredentialManagerCallback<>() {
          public void onResult(Void result) {}
          public void onError(ClearCredentialException error) {}
        });
  }
}
