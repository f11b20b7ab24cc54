/*
 * Wraps the item_app layout, whose root is a MaterialCardView, in typed references to eight of its
 * child views. A caller either uses inflate, which hands the new hierarchy to bind, or calls bind
 * directly on a view inflated elsewhere. bind resolves the children by ID in a fixed order and
 * throws a NullPointerException naming the first ID it cannot find. Only bind calls the private
 * constructor, so no field of an instance is null, and each stays bound to one card.
 */
package com.teltario.appmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.teltario.appmarket.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final TextView sizeView;

  /**
   * Private; reached only from bind, after every argument has been checked non-null.
   */
  private ItemAppBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton actionButton,
      @NonNull TextView descriptionView, @NonNull ImageView iconView, @NonNull TextView nameView,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer,
      @NonNull TextView progressTextView, @NonNull TextView sizeView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.descriptionView = descriptionView;
    this.iconView = iconView;
    this.nameView = nameView;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.progressTextView = progressTextView;
    this.sizeView = sizeView;
  }

  /**
   * Returns the card root with its MaterialCardView type, so card-specific methods need no cast.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root gets no container layout params and is not
   * attached.
   */
  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches. A non-null parent only shapes the root's layout params, and
    // attachToParent adds the root afterwards through addView. Passing true with a null parent
    // therefore throws NullPointerException at that call.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the optional addView, so a missing-view failure leaves the root
    // already inside parent.
    return bind(root);
  }

  /**
   * Works on a view inflated elsewhere as long as its root is a MaterialCardView and it holds all
   * eight IDs below.
   */
  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: a failed lookup exits it with id holding the missing view's ID, and the
    // return inside is reached only when all eight lookups succeed.
    missingId: {
      id = R.id.actionButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.descriptionView;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      id = R.id.iconView;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.nameView;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Example: if progressBar were absent, actionButton through nameView pass, id becomes
      // R.id.progressBar, and the break skips the three remaining lookups.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.sizeView;
      TextView sizeView = ViewBindings.findChildViewById(rootView, id);
      if (sizeView == null) {
        break missingId;
      }

      // The MaterialCardView cast runs only after all lookups pass, so a root of another type
      // throws ClassCastException here rather than the missing-ID error.
      return new ItemAppBinding((MaterialCardView) rootView, actionButton, descriptionView, iconView,
          nameView, progressBar, progressContainer, progressTextView, sizeView);
    }
    // Turns the numeric ID into its package:type/entry resource name, so the message names the
    // exact view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
