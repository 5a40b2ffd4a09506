/*
 * Shows a preference row where the user picks a whole number from 0 to maxValue with a seek bar,
 * with the chosen number printed below it. The XML default is clamped and snapped to step.
 * onSetInitialValue then either stores that default or loads the saved value, and puts the result
 * in currentValue. onCreateView builds the bar from currentValue. Each progress change is snapped
 * to step and offered to the change listener; if accepted, it is saved and shown in the label.
 */
package mobile.wallpaper.earthlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class TexturePreference extends Preference
		implements OnSeekBarChangeListener {
	/**
	 * These are static, so every instance shares them, and a change to either affects all rows.
	 */
	public static int maxValue = 3;
	public static int step = 1;
	private float currentValue = 0f;
	private TextView valueText;

	public TexturePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing attribute gives 10, which the clamp below lowers to maxValue.
		int defaultValue = a.getInt(index, 10);

		if (defaultValue > maxValue)
			defaultValue = maxValue;
		else if (defaultValue < 0)
			defaultValue = 0;
		else if (defaultValue % step != 0)
			defaultValue = step * Math.round((float) defaultValue / step);

		return defaultValue;
	}

@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout layout = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.LEFT;
		labelParams.weight = 1f;
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
				80, LayoutParams.WRAP_CONTENT);
		seekParams.gravity = Gravity.RIGHT;
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
				100, LayoutParams.WRAP_CONTENT);
		valueParams.gravity = Gravity.CENTER;
		layout.setPadding(15, 5, 10, 5); // dimension de l'element (cadre)
		layout.setOrientation(LinearLayout.VERTICAL);


		TextView titleView = new TextView(this.getContext());
		titleView.setText(this.getTitle());
		titleView.setTextSize(18);
		titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		titleView.setGravity(Gravity.LEFT);
		titleView.setLayoutParams(labelParams);

		
		
		SeekBar seekBar = new SeekBar(this.getContext());
		// The bar's range is 0 to maxValue, the same range the default is clamped to.
		seekBar.setMax(maxValue);
		seekBar.setProgress((int) currentValue);
		seekBar.setLayoutParams(seekParams);
		seekBar.setOnSeekBarChangeListener(this);
		// These parameters replace seekParams, so the bar fills the width at height 70.
		seekBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 70, 1.0f));
		
		valueText = new TextView(this.getContext());
		valueText.setTextSize(12);
		valueText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		valueText.setLayoutParams(valueParams);
		valueText.setPadding(2, 5, 0, 0);

		valueText.setText("" + seekBar.getProgress());

		layout.addView(titleView);
		layout.addView(seekBar);
		layout.addView(valueText);

		layout.setId(android.R.id.widget_frame); // Set the id
		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		// When restoring, the saved int is read, with 10 if none is stored. Otherwise the default
		// is written, so the key exists afterwards.
		int temp = restore ? getPersistedInt(10) : (Integer) defaultValue;

		if (!restore)
			persistInt(temp);

		currentValue = temp;

	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue,
			boolean fromTouch) {
		// With step 1, the value is left as it is.
		newValue = Math.round((float) newValue / step) * step;

		// If the listener rejects the value, the bar goes back to the last accepted value and
		// nothing is saved.
		if (!callChangeListener(newValue)) {
			seek.setProgress((int) currentValue);
			return;
		}

		// Update current value
		seek.setProgress(newValue);
		currentValue = newValue;

		// Update label with current value
		valueText.setText(String.valueOf(newValue));

		// commit writes the value synchronously, and notifyChanged then tells the preference
		// framework to refresh.
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
		notifyChanged();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// not used
	}
}
