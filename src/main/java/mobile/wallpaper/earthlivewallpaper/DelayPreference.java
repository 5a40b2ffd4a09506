/*
 * Shows a preference row with a title, a slider from 0 to 50 and a value label, and keeps the
 * chosen integer in shared preferences under the preference key. The XML default is clamped into
 * 0..maxValue by onGetDefaultValue. onSetInitialValue restores the saved number or persists that
 * default, storing the result in currentValue, which onCreateView uses for the starting slider
 * position. onProgressChanged rounds each new position to the step, lets the change listener veto
 * it, and otherwise records, displays and saves it.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * An seekbar preference type which allows customization. Adds some 
 * more properties to the android.preference.Preference class, 
 * like max value and stepsize.
 *
 */
public class DelayPreference extends Preference implements OnSeekBarChangeListener {
	/**
	 * Starts at 3 and only ever holds whole numbers despite the float type; it seeds the slider in
	 * onCreateView.
	 */
	private float currentValue = 3;
	/**
	 * Field so that onProgressChanged can refresh the number; set only inside onCreateView.
	 */
	private TextView valueLabel;
    /**
     * Public statics shared by every DelayPreference; maxValue is read when a view is built and
     * when the XML default is clamped.
     */
    public static int maxValue = 50;
    public static int stepSize = 1;
	
	public DelayPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
	protected View onCreateView(ViewGroup parent) {
		// Row is assembled in code: title, slider and label stacked vertically, with sizes in
		// pixels.
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT;
		params.weight = 1;
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				80, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.RIGHT;
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				100, LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.gravity = Gravity.CENTER;
		
		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView title = new TextView(getContext());
		title.setText(getTitle());
		title.setTextSize(18);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT);
		
		title.setLayoutParams(params);
		
		SeekBar seekBar = new SeekBar(getContext());
		// Slider covers 0..50 and opens at the current value.
		seekBar.setMax(maxValue);
		seekBar.setProgress((int)currentValue);
		seekBar.setLayoutParams(params2);
		seekBar.setOnSeekBarChangeListener(this);
		
		// Supersedes the 80-pixel params set above: full row width, 70 pixels tall, weight 1.
		params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				70, 1);
		seekBar.setLayoutParams(params2);
		
		valueLabel = new TextView(getContext());
		valueLabel.setTextSize(12);
		valueLabel.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		valueLabel.setLayoutParams(params3);
		valueLabel.setPadding(2, 5, 0, 0);
		valueLabel.setText(""+seekBar.getProgress());
		
		layout.addView(title);
		layout.addView(seekBar);
		layout.addView(valueLabel);
		layout.setId(android.R.id.widget_frame);
		
		return layout;
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// Restoring reads the saved int, falling back to 3; otherwise the default from
		// onGetDefaultValue is taken and saved at once.
		int value;
		if (restore)
	        value = getPersistedInt(3);
		else
	        value = (Integer)defaultValue;
	    
	    
		if (!restore)
	        persistInt(value);
	    // The chosen value is not clamped here before it seeds the slider.
	    this.currentValue = value;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Missing XML default gives 3; a default of 80 is cut to 50 and -1 is raised to 0.
		int value = a.getInt(index,3);
		
		if (value > maxValue) {
			value = maxValue;
		} else if (value < 0) {
			value = 0;
		} else if (value % stepSize!=0) {
			value =  Math.round((float)value / (float)stepSize) * stepSize;
		}
		
		return value;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Nearest multiple of stepSize, e.g. stepSize 10 and progress 34 give round(3.4)*10 = 30.
		int newValue = Math.round((float)progress / (float)stepSize)*stepSize;
		// When the change listener refuses, the slider is reset to currentValue and nothing is
		// persisted.
		if (!callChangeListener(newValue)) {
			seekBar.setProgress((int)this.currentValue);
			return;
		} else {
			seekBar.setProgress(newValue);
		}
		
		// Accepted value becomes current, appears in the label, is committed synchronously under
		// the key, and notifyChanged tells the framework.
		currentValue = newValue;
		valueLabel.setText(String.valueOf(newValue));
		
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
		notifyChanged();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
}
