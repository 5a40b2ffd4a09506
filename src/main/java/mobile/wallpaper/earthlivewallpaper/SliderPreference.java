/*
 * A preference that shows a title above a horizontal row with a seek bar and a value label, built
 * in code. The stored value lives in the range min..max, while the bar works in the range
 * 0..max-min. Views are tagged with fixed ids so that `onBindView` and the seek listener can find
 * them again. Only user drags that the change listener accepts update `value` and the persisted
 * int.
 */
package mobile.wallpaper.earthlivewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

  /**
   * `value` is kept in absolute units, and every bar read or write is shifted by `min`.
   */
  public int max = 100;
  public int min = 0;
  public int value = 0;

  public SliderPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (attrs != null) {
      for (int i = 0; i < attrs.getAttributeCount(); i++) {
        String name = attrs.getAttributeName(i);
        // Attributes are matched by bare name whatever their namespace, and an unparsable value
        // falls back to 100 for max or 0 for min.
        if ("max".equals(name)) {
          max = attrs.getAttributeIntValue(i, 100);
        } else if ("min".equals(name)) {
          min = attrs.getAttributeIntValue(i, 0);
        }
      }
    }
  }

  public SliderPreference(Context context) {
    super(context);
  }

  public final int dpToPx(int dp) {
    // The result is truncated, so 12 dp at density 2.625 gives 31.5, which becomes 31 px.
    return (int) (dp * getContext().getResources().getDisplayMetrics().density);
  }

  @Override
  public final View onCreateView(ViewGroup parent) {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    int padding = dpToPx(16);
    int paddingV = dpToPx(12);
    layout.setPadding(padding, paddingV, padding, paddingV);

    TextView title = new TextView(getContext());
    // Ids 1001 to 1003 are the lookup keys used by `onBindView` and `onProgressChanged`, so they
    // must stay in step with those methods.
    title.setId(1001);
    title.setText(getTitle());
    title.setTextSize(16);
    layout.addView(title);

    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(0, dpToPx(4), 0, 0);

    SeekBar sb = new SeekBar(getContext());
    sb.setId(1002);
    // For example, min 10, max 50 and value 30 set a bar max of 40 and a progress of 20.
    sb.setMax(max - min);
    sb.setProgress(value - min);
    sb.setOnSeekBarChangeListener(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    lp.setMarginEnd(dpToPx(8));
    sb.setLayoutParams(lp);
    row.addView(sb);

    TextView valueLabel = new TextView(getContext());
    valueLabel.setId(1003);
    valueLabel.setText(String.valueOf(value));
    valueLabel.setTextSize(14);
    valueLabel.setMinWidth(dpToPx(32));
    valueLabel.setGravity(android.view.Gravity.END);
    row.addView(valueLabel);

    layout.addView(row);
    return layout;
  }

  @Override
  public final void onBindView(View view) {
    super.onBindView(view);
    // Binding re-applies title, range, progress and label, because a recycled view may hold
    // another state.
    TextView title = view.findViewById(1001);
    if (title != null) title.setText(getTitle());

    SeekBar sb = view.findViewById(1002);
    if (sb != null) {
      sb.setMax(max - min);
      sb.setProgress(value - min);
      sb.setOnSeekBarChangeListener(this);
    }

    TextView valueLabel = view.findViewById(1003);
    if (valueLabel != null) valueLabel.setText(String.valueOf(value));
  }

  @Override
  public final Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is read as an int, or 0 when it is absent.
    return a.getInt(index, 0);
  }

  @Override
  public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    int defVal = 0;
    if (defaultValue instanceof Integer) defVal = (Integer) defaultValue;
    // When restoring, the persisted int wins and `defVal` is used only if nothing is stored yet.
    value = restorePersistedValue ? getPersistedInt(defVal) : defVal;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress set from code during binding reports `fromUser` false, so it neither persists nor
    // notifies.
    if (fromUser) {
      // Going back to absolute units, a progress of 20 with min 10 stores 30.
      int newValue = progress + min;
      if (callChangeListener(newValue)) {
        value = newValue;
        persistInt(newValue);
        // Update displayed value label if present
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        if (parent != null) {
          TextView valueLabel = parent.findViewById(1003);
          if (valueLabel != null) valueLabel.setText(String.valueOf(value));
        }
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {}
}
