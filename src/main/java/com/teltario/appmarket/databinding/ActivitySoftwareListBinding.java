/*
 * Wraps the activity_software_list layout in typed references to seven of its views, with a
 * LinearLayout as the root. inflate builds the hierarchy and passes it to bind. bind looks up each
 * child by ID in a fixed order and constructs the binding only when every lookup succeeds;
 * otherwise it throws, naming the first missing ID. The fields are final and set once, so a
 * binding always refers to the views it was built with.
 */
package com.teltario.appmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.teltario.appmarket.R;

public final class ActivitySoftwareListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backHomeButton;

  @NonNull
  public final ImageView backIconView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  /**
   * Private, so only bind creates instances, and only after checking each view for null.
   */
  private ActivitySoftwareListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backHomeButton, @NonNull ImageView backIconView,
      @NonNull RecyclerView recyclerView, @NonNull MaterialButton retryButton,
      @NonNull TextView statusView, @NonNull TextView subtitleView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.backHomeButton = backHomeButton;
    this.backIconView = backIconView;
    this.recyclerView = recyclerView;
    this.retryButton = retryButton;
    this.statusView = statusView;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
  }

  /**
   * Returns the root typed as LinearLayout, so no cast is needed for layout-specific calls.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySoftwareListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySoftwareListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here, and attaching is left to addView below. A call with
    // attachToParent true and a null parent therefore throws NullPointerException at that addView.
    View root = inflater.inflate(R.layout.activity_software_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySoftwareListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id set to that view's ID, and the lookups after it are
    // skipped.
    missingId: {
      id = R.id.backHomeButton;
      MaterialButton backHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (backHomeButton == null) {
        break missingId;
      }

      id = R.id.backIconView;
      ImageView backIconView = ViewBindings.findChildViewById(rootView, id);
      if (backIconView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // Example: a layout without recyclerView passes the first two lookups, then breaks here with
      // id equal to R.id.recyclerView, and the thrown message ends in that ID's resource name.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.statusView;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The LinearLayout cast is reached only after all seven views are found, so a root of
      // another type throws ClassCastException here instead.
      return new ActivitySoftwareListBinding((LinearLayout) rootView, backHomeButton, backIconView,
          recyclerView, retryButton, statusView, subtitleView, titleView);
    }
    // Converts the numeric ID of the first missing view into its readable package:type/entry name
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
