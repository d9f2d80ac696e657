/*
 * Builds Android photo views for profile and vehicle cards. It loads server photos into image
 * views, lets the user pick a local image, shrinks and re-encodes it as JPEG, uploads it and
 * reports the photo's review status. Loading goes through show: bounded caps the fetched bytes,
 * options picks a sample size, and the bitmap is applied only if the view's tag token still
 * matches. Uploading goes through choosePhoto: prepare decodes and flattens the image, the result
 * runs through activity.async, and then either review text is shown or a saved callback gets the
 * new photo URL. accountHeader, account and vehicle build the cards, wire these pieces together
 * and fetch profile data to fill in names, ratings and photos.
 */
package com.dralevik.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ProfilePhotos {
  /**
   * Equals 3,145,728 bytes. It caps both the bytes read for a displayed photo in bounded and the
   * size of the compressed upload in prepare.
   */
  private static final int MAX_BYTES = 3 * 1024 * 1024;
  /**
   * Target longest side in pixels for uploads, used both as the sampling edge for the legacy
   * decoder and as the final scale bound.
   */
  private static final int UPLOAD_EDGE = 1200;
  /**
   * MIME types offered to the file chooser; whatever is picked is always re-encoded and uploaded
   * as JPEG.
   */
  private static final String[] TYPES = { "image/jpeg", "image/png", "image/webp" };

  private ProfilePhotos() {
  }

  static void show(final MainActivity activity, final ImageView image, final String url) {
    show(activity, image, url, null);
  }

  /**
   * Reports the outcome to complete: false for a URL outside /api/ or a failed load, true when the
   * bitmap is shown. On success, complete is not called if the view has been detached or reused by
   * a later show.
   */
  private static void show(final MainActivity activity, final ImageView image, final String url,
      final Consumer<Boolean> complete) {
    image.setImageDrawable(null);
    image.setVisibility(View.GONE);
    // A fresh token tags this request. A later show on the same view replaces the tag, so results
    // of this earlier request are then ignored in both callbacks.
    final Object token = new Object();
    image.setTag(token);
    // Null, empty or non-/api/ URLs leave the view cleared and hidden.
    if (url == null || !url.startsWith("/api/")) {
      if (complete != null) {
        complete.accept(false);
      }
      return;
    }
    // Drops the five-character "/api/" prefix, so "/api/mobile/vehicles/7/photo" is fetched as
    // "mobile/vehicles/7/photo".
    final String path = url.substring(5);
    activity.async(() -> {
      try (InputStream input = activity.api.openFile(path, "image/")) {
        byte[] bytes = bounded(input);
        // The first decode reads only the dimensions; options then picks a power-of-two sample
        // size aimed at a 400 px edge, so large photos are never decoded at full size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = options(bounds, 400);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
          throw new IOException("Could not open photo.");
        }
        return bitmap;
      }
    }, bitmap -> {
      // The error path below checks only the token, so a detached view is still hidden on failure.
      if (image.getTag() == token && image.isAttachedToWindow()) {
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
        if (complete != null) {
          complete.accept(true);
        }
      }
    }, error -> {
      if (image.getTag() == token) {
        image.setVisibility(View.GONE);
        if (complete != null) {
          complete.accept(false);
        }
      }
    });
  }

  /**
   * Reads the whole stream into memory in 8 KB chunks and fails as soon as the running total would
   * pass MAX_BYTES. A file of exactly 3 MiB passes, but one more byte fails before it is buffered.
   */
  private static byte[] bounded(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = input.read(buffer)) != -1;) {
      if (output.size() + read > MAX_BYTES) {
        throw new IOException("This photo exceeds 3 MB.");
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Non-positive bounds mean the bounds-only decode found no image, so this is the invalid-photo
   * check. The loop doubles inSampleSize while longest / sample exceeds twice the edge. For
   * longest 4000 and edge 400: 4000, 2000 and 1000 all exceed 800, so the sample size ends at 8
   * (500 px).
   */
  private static BitmapFactory.Options options(BitmapFactory.Options bounds, int edge) throws IOException {
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw new IOException("Choose a valid photo.");
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    int longest = Math.max(bounds.outWidth, bounds.outHeight);
    for (options.inSampleSize = 1; longest / options.inSampleSize > edge * 2; options.inSampleSize *= 2) {
    }
    return options;
  }

  /**
   * Returns a bitmap whose longest side is at most UPLOAD_EDGE and whose orientation follows EXIF,
   * using ImageDecoder on API 28 and later and BitmapFactory with ExifInterface before that.
   */
  private static Bitmap decode(MainActivity activity, Uri uri) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(), uri),
          (decoder, info, source) -> {
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        // Never upscales. A 4000x3000 source gives a scale of 0.3 and a target of 1200x900, and
        // each side is kept at least 1.
        float scale = Math.min(1f, UPLOAD_EDGE / (float) Math.max(width, height));
        // ImageDecoder applies EXIF orientation itself, so no extra rotation is needed here.
        decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        // A software allocation is needed because prepare draws this bitmap onto a software
        // Canvas, which cannot draw hardware bitmaps.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
      });
    }
    // The legacy path opens the URI three times: once for bounds, once for the sampled decode and
    // once for EXIF. A single stream cannot be rewound between them.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, bounds);
    }
    Bitmap raw;
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      raw = BitmapFactory.decodeStream(input, null, options(bounds, UPLOAD_EDGE));
    }
    // decodeStream returns null when the content cannot be decoded.
    if (raw == null) {
      throw new IOException("Could not open this photo.");
    }
    // Starts as identity. Transpose is a 90° rotation followed by a horizontal mirror, and
    // transverse is a 270° rotation followed by a mirror.
    Matrix orientation = new Matrix();
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      switch (new ExifInterface(input).getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL)) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        orientation.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        orientation.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        orientation.setRotate(270);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        orientation.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        orientation.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        orientation.setRotate(90);
        orientation.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        orientation.setRotate(270);
        orientation.postScale(-1, 1);
        break;
      default:
        break;
      }
    } catch (IOException optional) {
      // No EXIF orientation is available; keep the legacy decoder's raw pixels.
    }
    // Sampling only brings the longest side to at most twice UPLOAD_EDGE, so this scale finishes
    // the job. For 3000x2000, sampling by 2 gives 1500x1000, and 0.8 gives 1200x800. It is applied
    // after the orientation, and because it is uniform the output size is the same either way.
    float scale = Math.min(1f, UPLOAD_EDGE / (float) Math.max(raw.getWidth(), raw.getHeight()));
    orientation.postScale(scale, scale);
    // Applies the rotation, mirror and scale in one filtered copy.
    return Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), orientation, true);
  }

  /**
   * Compresses at JPEG quality 85 and rejects the result if compression fails or it is still over
   * MAX_BYTES.
   */
  private static byte[] prepare(MainActivity activity, Uri uri) throws IOException {
    Bitmap decoded = decode(activity, uri);
    // Flatten any transparency onto white before JPEG compression.
    Bitmap opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(opaque);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(decoded, 0, 0, null);
    decoded = opaque;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (!decoded.compress(Bitmap.CompressFormat.JPEG, 85, output) || output.size() > MAX_BYTES) {
      throw new IOException("Choose a smaller photo.");
    }
    return output.toByteArray();
  }

  /**
   * Adds a hidden ImageView to the card: rounded and fit-centered for vehicles, rounded more and
   * center-cropped for profiles.
   */
  private static ImageView image(MainActivity activity, LinearLayout card, boolean vehicle) {
    ImageView image = new ImageView(activity);
    image.setContentDescription(vehicle ? "Vehicle photo" : "Profile photo");
    image.setScaleType(vehicle ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    image.setBackground(activity.ui.rounded(AppUi.WHITE, AppUi.LINE, vehicle ? 10 : 36));
    image.setClipToOutline(true);
    image.setVisibility(View.GONE);
    // Vehicle photos span the card width while profile photos are a 72 dp square.
    int size = vehicle ? LinearLayout.LayoutParams.MATCH_PARENT : activity.ui.dp(72);
    card.addView(image, new LinearLayout.LayoutParams(size, activity.ui.dp(vehicle ? 145 : 72)));
    return image;
  }

  /**
   * Only "pending" and "rejected" produce text, and a rejection appends the server note. A null
   * review or any other status gives "", which callers use to mean there is nothing to report.
   */
  private static String reviewStatus(JSONObject result) {
    if (result == null) {
      return "";
    }
    String status = result.optString("status");
    if ("pending".equals(status)) {
      return "Display photo submitted for approval. Passengers see the approved photo.";
    }
    if ("rejected".equals(status)) {
      return "Display photo declined. " + result.optString("note", "");
    }
    return "";
  }

  /**
   * Leaves the status view untouched when there is no review message, so earlier text stays
   * visible.
   */
  private static void showReview(TextView status, JSONObject profile) {
    String message = reviewStatus(profile.optJSONObject("photoReview"));
    if (!message.isEmpty()) {
      status.setText(message);
      status.setVisibility(View.VISIBLE);
    }
  }

  /**
   * While the upload runs, the button stays disabled, which also blocks the avatar shortcut in
   * accountHeader. If the response carries a pending or rejected review, the review text is shown
   * and saved is not called. Otherwise saved gets photoUrl, or "" when it is absent, which show
   * treats as no photo.
   */
  private static void choosePhoto(final MainActivity activity, final Button button, final String photoPath,
      final boolean vehicle, final TextView status, final Consumer<String> saved) {
    activity.chooseFile(TYPES, uri -> {
      button.setEnabled(false);
      status.setVisibility(View.VISIBLE);
      status.setText("Saving photo…");
      activity.async(() -> activity.api.upload(photoPath, "image/jpeg", prepare(activity, uri)), result -> {
        button.setEnabled(true);
        if (!reviewStatus(result.optJSONObject("photoReview")).isEmpty()) {
          showReview(status, result);
        } else {
          status.setText("Photo saved.");
          saved.accept(result.optString("photoUrl", ""));
        }
      }, error -> {
        button.setEnabled(true);
        status.setText(MainActivity.message(error));
      });
    });
  }

  private static void chooser(final MainActivity activity, final LinearLayout card, final String photoPath,
      final ImageView image, final TextView status, final boolean vehicle) {
    // The button is created with an empty action, and the real listener is set next so that it can
    // refer to choose itself.
    Button choose = activity.ui.button(vehicle ? "Choose vehicle photo" : "Choose profile photo", false, () -> {
    });
    choose.setOnClickListener(v -> choosePhoto(activity, choose, photoPath, vehicle, status,
        url -> show(activity, image, url)));
    activity.ui.add(card, choose, 8);
    // The approval note appears for vehicle photos, and for profile photos only in builds that are
    // neither CUSTOMER nor OFFICE.
    if (vehicle || !(MainActivity.CUSTOMER || MainActivity.OFFICE)) {
      activity.ui.line(card, "Passenger display photos require Dralevik approval.");
    }
  }

  /**
   * Returns the first whitespace-separated word of the trimmed name, so "  Ana Maria " gives
   * "Ana". Null, blank and values containing "@" give "".
   */
  static String firstName(String name) {
    String value = name == null ? "" : name.trim();
    // Values that look like e-mail addresses yield no first name.
    return value.isEmpty() || value.contains("@") ? "" : value.split("\\s+", 2)[0];
  }

  /**
   * name must not be null. Tapping anywhere on the hero card runs complete, while the avatar and
   * button start a photo upload.
   */
  static void accountHeader(MainActivity activity, LinearLayout card, String name, final Runnable complete) {
    AppUi ui = activity.ui;
    LinearLayout hero = ui.card();
    LinearLayout row = ui.row();
    FrameLayout avatar = new FrameLayout(activity);
    avatar.setBackground(ui.rounded(AppUi.LIGHT_TEAL, AppUi.TEAL, 40));
    avatar.setClipToOutline(true);
    row.addView(avatar, new LinearLayout.LayoutParams(ui.dp(76), ui.dp(76)));
    // Unlike firstName, this keeps values containing "@".
    String first = name.trim().isEmpty() ? "" : name.trim().split("\\s+", 2)[0];
    TextView initial = ui.heading("", 30);
    initial.setGravity(Gravity.CENTER);
    // offsetByCodePoints takes the whole first code point, so a surrogate pair is not split. "+"
    // invites adding a name when none is known.
    initial.setText(first.isEmpty() ? "+" : first.substring(0, first.offsetByCodePoints(0, 1)));
    avatar.addView(initial, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setContentDescription("Profile photo");
    avatar.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    Button add = ui.button("Add photo", false, () -> {
    });
    LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    addParams.setMarginStart(ui.dp(14));
    row.addView(add, addParams);
    ui.add(hero, row, 0);
    TextView nameView = ui.heading(first.isEmpty() ? "Add your first name" : first, 27);
    ui.add(hero, nameView, 10);
    TextView rating = ui.text("No ratings yet", 15, AppUi.INK, true);
    ui.add(hero, rating, 6);
    TextView status = ui.text("", 14, AppUi.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(View.GONE);
    if (!MainActivity.CUSTOMER && !MainActivity.OFFICE) {
      status.setText("Passenger display photos require Dralevik approval.");
      status.setVisibility(View.VISIBLE);
    }
    ui.add(hero, status, 6);
    hero.setOnClickListener(v -> complete.run());
    hero.setFocusable(true);
    ui.add(card, hero, 0);

    String path = MainActivity.CUSTOMER ? "customer/profile-card" : "mobile/profile-card";
    // Updates the button label and descriptions, then loads the photo. The initial letter is
    // hidden only once a photo has actually loaded, and a failed load of a real URL shows a retry
    // hint.
    Consumer<String> showPhoto = url -> {
      boolean has = url != null && url.startsWith("/api/");
      add.setText(has ? "Change photo" : "Add photo");
      avatar.setContentDescription(has ? "Change profile photo" : "Add profile photo");
      show(activity, image, url, loaded -> {
        initial.setVisibility(loaded ? View.GONE : View.VISIBLE);
        if (has && !loaded) {
          status.setText("Could not load your photo. Reopen Account to retry.");
          status.setVisibility(View.VISIBLE);
        }
      });
    };
    // Counts uploads finished in this header; a one-element array lets the lambdas change it.
    final int[] directSave = { 0 };
    Consumer<String> direct = url -> {
      directSave[0]++;
      showPhoto.accept(url);
    };
    add.setOnClickListener(v -> choosePhoto(activity, add, path, false, status, direct));
    avatar.setContentDescription("Add profile photo");
    // Forwards to the add button only while it is enabled, so taps during an upload are ignored.
    avatar.setOnClickListener(v -> {
      if (add.isEnabled()) {
        add.performClick();
      }
    });
    avatar.setFocusable(true);
    // Results are dropped if the header has left the window before the fetch returns.
    activity.async(() -> activity.api.get(path), data -> {
      if (!hero.isAttachedToWindow()) {
        return;
      }
      String fetchedName = data.optString("firstName", "").trim();
      if (!fetchedName.isEmpty()) {
        nameView.setText(fetchedName);
        initial.setText(fetchedName.substring(0, fetchedName.offsetByCodePoints(0, 1)));
      }
      int count = data.optInt("ratingCount");
      double average = data.optDouble("averageRating", Double.NaN);
      // NaN fails both range checks, so a missing average never shows. For example, 4.56 with 3
      // ratings shows "★ 4.6 · 3 ratings", using the device locale's decimal separator.
      if (count > 0 && average >= 1 && average <= 5) {
        rating.setText(String.format(Locale.getDefault(), "★ %.1f · %d %s", average, count,
            count == 1 ? "rating" : "ratings"));
      }
      // If the user uploaded a photo before this fetch returned, the server's older photoUrl and
      // review must not overwrite it.
      if (directSave[0] == 0) {
        showPhoto.accept(data.optString("photoUrl", ""));
        showReview(status, data);
      }
    }, error -> {
      if (!hero.isAttachedToWindow()) {
        return;
      }
      rating.setText("Rating unavailable");
      status.setText(MainActivity.message(error));
      status.setVisibility(View.VISIBLE);
    });
  }

  /**
   * name must not be null. The editor toggles open and closed and holds the first-name field, its
   * save button and the photo chooser. changed gets the saved name after a successful post.
   */
  static void account(MainActivity activity, LinearLayout card, String name, boolean customer,
      final Consumer<String> changed) {
    String path = (customer ? "customer" : "mobile") + "/profile-card";
    LinearLayout profile = activity.ui.card();
    activity.ui.add(card, profile, 10);
    ImageView image = image(activity, profile, false);
    TextView display = activity.ui.heading(firstName(name).isEmpty() ? "Profile details" : firstName(name), 22);
    activity.ui.add(profile, display, 4);
    TextView rating = activity.ui.text("", 15, AppUi.INK, false);
    rating.setVisibility(View.GONE);
    activity.ui.add(profile, rating, 4);
    LinearLayout editor = activity.ui.column();
    editor.setVisibility(View.GONE);
    EditText firstName = activity.ui.edit("First name", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 48);
    activity.ui.field(editor, "First name", firstName);
    TextView status = activity.ui.text("", 14, AppUi.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    Button save = activity.ui.button("Save first name", true, () -> {
    });
    save.setOnClickListener(v -> {
      String proposedName = firstName.getText().toString().trim();
      if (proposedName.isEmpty()) {
        firstName.setError("Enter your first name.");
        return;
      }
      save.setEnabled(false);
      activity.async(() -> activity.api.post(path, DralevikApi.object("firstName", proposedName)), result -> {
        save.setEnabled(true);
        // Prefers the name echoed by the server and falls back to what was typed, then copies it
        // back into the field.
        display.setText(result.optString("firstName", proposedName));
        firstName.setText(display.getText());
        if (changed != null) {
          changed.accept(display.getText().toString());
        }
        status.setText("First name saved.");
        activity.hideKeyboard();
      }, error -> {
        save.setEnabled(true);
        status.setText(MainActivity.message(error));
      });
    });
    Button edit = activity.ui.button("Edit name and photo", false, () -> {
    });
    activity.ui.add(profile, edit, 6);
    activity.ui.add(profile, editor, 2);
    activity.ui.add(editor, save, 8);
    chooser(activity, editor, path, image, status, false);
    activity.ui.add(profile, status, 2);
    edit.setOnClickListener(v -> {
      // True when the editor is about to open.
      boolean showing = editor.getVisibility() != View.VISIBLE;
      editor.setVisibility(showing ? View.VISIBLE : View.GONE);
      edit.setText(showing ? "Close editor" : "Edit name and photo");
    });
    if (!name.trim().isEmpty()) {
      // Prefills the field with the first word of name until the server value arrives.
      firstName.setText(name.trim().split("\\s+", 2)[0]);
    }
    activity.async(() -> activity.api.get(path), data -> {
      int count = data.optInt("ratingCount", 0);
      double average = data.optDouble("averageRating", Double.NaN);
      // Same validity rule as accountHeader, but this view starts hidden and appears only for a
      // valid rating.
      if (count > 0 && average >= 1 && average <= 5) {
        rating.setText(String.format(Locale.getDefault(), "★ %.1f / 5 · %d %s", average, count,
            count == 1 ? "rating" : "ratings"));
        rating.setVisibility(View.VISIBLE);
      }
      String serverName = data.optString("firstName", "").trim();
      if (!serverName.isEmpty()) {
        display.setText(serverName);
        // Keep an in-progress name edit intact.
        if (!firstName.hasFocus() && editor.getVisibility() != View.VISIBLE) {
          firstName.setText(serverName);
        }
      }
      // A missing photoUrl becomes "", which leaves the image hidden.
      show(activity, image, data.optString("photoUrl", ""));
      showReview(status, data);
    }, error -> {
      if (profile.isAttachedToWindow()) {
        status.setText(MainActivity.message(error));
      }
    });
  }

  /**
   * Adds nothing to the card when TeamTrips.validId rejects the ID.
   */
  static void vehicle(MainActivity activity, LinearLayout card, String vehicleId) {
    if (!TeamTrips.validId(vehicleId)) {
      return;
    }
    String path = "mobile/vehicles/" + vehicleId + "/photo";
    ImageView image = image(activity, card, true);
    TextView status = activity.ui.text("", 14, AppUi.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    chooser(activity, card, path, image, status, true);
    activity.ui.add(card, status, 2);
    // The prefix is added so that show accepts the URL and then strips it back to path.
    show(activity, image, "/api/" + path);
    // The review state comes from a separate request with review=1, while the photo itself is
    // loaded directly from path.
    activity.async(() -> activity.api.get(path + "?review=1"), data -> showReview(status, data),
        error -> status.setText(MainActivity.message(error)));
  }
}
