/*
 * Wraps the activity_main layout so callers reach its views through typed final fields instead of
 * repeated findViewById calls. Control runs from the one-argument inflate into the three-argument
 * inflate, then into bind. bind resolves every required child by ID and only then calls the
 * private constructor, so an instance exists only when all eighteen views were found. The root
 * must be a ScrollView, and getRoot hands that same view back. Instances hold no other state, and
 * no field changes after construction.
 */
package com.teltario.appmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltario.appmarket.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy; it stays private and is reached only through getRoot, already
   * typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is matched in bind by the R.id constant of the same name. None can be
   * null on a constructed instance, because bind throws before construction if any lookup fails.
   */
  @NonNull
  public final TextView contactAdvisorButton;

  @NonNull
  public final CardView contactAdvisorCard;

  @NonNull
  public final LinearLayout featuredSection;

  @NonNull
  public final TextView featuredTitleView;

  @NonNull
  public final CardView kl138Card;

  @NonNull
  public final ImageView kl138Image;

  @NonNull
  public final ImageView logoKaibaView;

  @NonNull
  public final ImageView logoTeltarioView;

  @NonNull
  public final TextView smartTubeInstallButton;

  @NonNull
  public final LinearLayout statusStrip;

  @NonNull
  public final TextView statusTextView;

  @NonNull
  public final TextView storeInfoButton;

  @NonNull
  public final CardView storeInfoCard;

  @NonNull
  public final CardView tk818Card;

  @NonNull
  public final ImageView tk818Image;

  @NonNull
  public final LinearLayout topBrandPanel;

  @NonNull
  public final LinearLayout topShoppingButton;

  @NonNull
  public final LinearLayout topSoftwareButton;

  /**
   * Private, so bind is the only path to an instance and every argument has been null-checked
   * before it arrives here.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView contactAdvisorButton,
      @NonNull CardView contactAdvisorCard, @NonNull LinearLayout featuredSection,
      @NonNull TextView featuredTitleView, @NonNull CardView kl138Card, @NonNull ImageView kl138Image,
      @NonNull ImageView logoKaibaView, @NonNull ImageView logoTeltarioView,
      @NonNull TextView smartTubeInstallButton, @NonNull LinearLayout statusStrip,
      @NonNull TextView statusTextView, @NonNull TextView storeInfoButton,
      @NonNull CardView storeInfoCard, @NonNull CardView tk818Card, @NonNull ImageView tk818Image,
      @NonNull LinearLayout topBrandPanel, @NonNull LinearLayout topShoppingButton,
      @NonNull LinearLayout topSoftwareButton) {
    this.rootView = rootView;
    this.contactAdvisorButton = contactAdvisorButton;
    this.contactAdvisorCard = contactAdvisorCard;
    this.featuredSection = featuredSection;
    this.featuredTitleView = featuredTitleView;
    this.kl138Card = kl138Card;
    this.kl138Image = kl138Image;
    this.logoKaibaView = logoKaibaView;
    this.logoTeltarioView = logoTeltarioView;
    this.smartTubeInstallButton = smartTubeInstallButton;
    this.statusStrip = statusStrip;
    this.statusTextView = statusTextView;
    this.storeInfoButton = storeInfoButton;
    this.storeInfoCard = storeInfoCard;
    this.tk818Card = tk818Card;
    this.tk818Image = tk818Image;
    this.topBrandPanel = topBrandPanel;
    this.topShoppingButton = topShoppingButton;
    this.topSoftwareButton = topSoftwareButton;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use scroll-specific methods
   * without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no container supplies layout params for the root and
   * nothing is attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. parent is passed only so the root's layout params
    // are built for that container, and any attaching is done by the explicit addView below.
    // Because of this, attachToParent true with a null parent fails at parent.addView with a
    // NullPointerException, so a parent is required whenever attaching is requested.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a required view is missing the exception is
    // thrown with the root already added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated view, not only one from inflate. IDs are checked in the order
   * written, and the search stops at the first one not found beneath rootView.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: a failed lookup leaves it with id still holding the missing view's ID, which
    // the code after the block turns into the error message. The return inside is reached only
    // when every lookup succeeded.
    missingId: {
      id = R.id.contactAdvisorButton;
      TextView contactAdvisorButton = ViewBindings.findChildViewById(rootView, id);
      if (contactAdvisorButton == null) {
        break missingId;
      }

      id = R.id.contactAdvisorCard;
      CardView contactAdvisorCard = ViewBindings.findChildViewById(rootView, id);
      if (contactAdvisorCard == null) {
        break missingId;
      }

      id = R.id.featuredSection;
      LinearLayout featuredSection = ViewBindings.findChildViewById(rootView, id);
      if (featuredSection == null) {
        break missingId;
      }

      id = R.id.featuredTitleView;
      TextView featuredTitleView = ViewBindings.findChildViewById(rootView, id);
      if (featuredTitleView == null) {
        break missingId;
      }

      id = R.id.kl138Card;
      CardView kl138Card = ViewBindings.findChildViewById(rootView, id);
      // Example: if kl138Card is absent, the four earlier lookups pass, id is now R.id.kl138Card,
      // and the break skips all later lookups and the constructor.
      if (kl138Card == null) {
        break missingId;
      }

      id = R.id.kl138Image;
      ImageView kl138Image = ViewBindings.findChildViewById(rootView, id);
      if (kl138Image == null) {
        break missingId;
      }

      id = R.id.logoKaibaView;
      ImageView logoKaibaView = ViewBindings.findChildViewById(rootView, id);
      if (logoKaibaView == null) {
        break missingId;
      }

      id = R.id.logoTeltarioView;
      ImageView logoTeltarioView = ViewBindings.findChildViewById(rootView, id);
      if (logoTeltarioView == null) {
        break missingId;
      }

      id = R.id.smartTubeInstallButton;
      TextView smartTubeInstallButton = ViewBindings.findChildViewById(rootView, id);
      if (smartTubeInstallButton == null) {
        break missingId;
      }

      id = R.id.statusStrip;
      LinearLayout statusStrip = ViewBindings.findChildViewById(rootView, id);
      if (statusStrip == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      id = R.id.storeInfoButton;
      TextView storeInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (storeInfoButton == null) {
        break missingId;
      }

      id = R.id.storeInfoCard;
      CardView storeInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (storeInfoCard == null) {
        break missingId;
      }

      id = R.id.tk818Card;
      CardView tk818Card = ViewBindings.findChildViewById(rootView, id);
      if (tk818Card == null) {
        break missingId;
      }

      id = R.id.tk818Image;
      ImageView tk818Image = ViewBindings.findChildViewById(rootView, id);
      if (tk818Image == null) {
        break missingId;
      }

      id = R.id.topBrandPanel;
      LinearLayout topBrandPanel = ViewBindings.findChildViewById(rootView, id);
      if (topBrandPanel == null) {
        break missingId;
      }

      id = R.id.topShoppingButton;
      LinearLayout topShoppingButton = ViewBindings.findChildViewById(rootView, id);
      if (topShoppingButton == null) {
        break missingId;
      }

      id = R.id.topSoftwareButton;
      LinearLayout topSoftwareButton = ViewBindings.findChildViewById(rootView, id);
      if (topSoftwareButton == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all lookups pass, so a root of another type throws
      // ClassCastException here rather than the missing-ID error.
      return new ActivityMainBinding((ScrollView) rootView, contactAdvisorButton, contactAdvisorCard,
          featuredSection, featuredTitleView, kl138Card, kl138Image, logoKaibaView, logoTeltarioView,
          smartTubeInstallButton, statusStrip, statusTextView, storeInfoButton, storeInfoCard,
          tk818Card, tk818Image, topBrandPanel, topShoppingButton, topSoftwareButton);
    }
    // getResourceName returns the full package:type/entry form, so for the kl138Card example the
    // message ends in id/kl138Card, naming the first view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked NullPointerException means a layout lacking any required view fails at binding
    // time rather than later, when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
