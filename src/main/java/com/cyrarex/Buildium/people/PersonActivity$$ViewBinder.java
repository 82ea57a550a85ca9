/*
 * Binds and clears the seven view fields of PersonActivity. bind first lets the superclass bind
 * its own fields, then looks up each id in source, casts the view to the field's type and assigns
 * it. unbind nulls the same fields after the superclass clears its own. Ids and field names here
 * must stay in step with the @Bind annotations in PersonActivity.
 */
package com.cyrarex.Buildium.people;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumFragmentActivity$$ViewBinder;
import com.cyrarex.Buildium.R;

public class PersonActivity$$ViewBinder<T extends PersonActivity> extends BuildiumFragmentActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    // findRequiredView fails with the given field description when the layout lacks the id, so a
    // missing view shows up at bind time rather than at first use.
    target.mTextName = finder.castView(finder.findRequiredView(source, R.id.text_name, "field 'mTextName'"), R.id.text_name, "field 'mTextName'");
    target.mTextOtherName = finder.castView(finder.findRequiredView(source, R.id.text_prop_type, "field 'mTextOtherName'"), R.id.text_prop_type, "field 'mTextOtherName'");
    target.mTextCategory = finder.castView(finder.findRequiredView(source, R.id.text_type, "field 'mTextCategory'"), R.id.text_type, "field 'mTextCategory'");
    target.mViewPager = finder.castView(finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'"), R.id.viewpager, "field 'mViewPager'");
    target.mSlidingTabLayout = finder.castView(finder.findRequiredView(source, R.id.sliding_tabs, "field 'mSlidingTabLayout'"), R.id.sliding_tabs, "field 'mSlidingTabLayout'");
    target.mDetailsCard = finder.castView(finder.findRequiredView(source, R.id.button_details, "field 'mDetailsCard'"), R.id.button_details, "field 'mDetailsCard'");
    target.mArrowImage = finder.castView(finder.findRequiredView(source, R.id.image_arrow, "field 'mArrowImage'"), R.id.image_arrow, "field 'mArrowImage'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // After unbind these fields are null, so nothing may touch them until bind runs again.
    target.mTextName = null;
    target.mTextOtherName = null;
    target.mTextCategory = null;
    target.mViewPager = null;
    target.mSlidingTabLayout = null;
    target.mDetailsCard = null;
    target.mArrowImage = null;
  }
}
