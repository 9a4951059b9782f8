/*
 * Shows the overall score for the vehicle on the current contract as a circular gauge, plus one
 * row per KPI with a rating of up to five dots. Data arrives as a sticky CustomerInfosDataUpdated
 * event. It is kept in infosData and drawn again after each resume. updateView picks the score
 * object and the KPI arrays according to the stat-API and demo flags. addKpis builds the rows and
 * collects per-KPI info texts, which showInfo displays.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentOverallScoreBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverallScoreFragment extends CobraBaseFragment {

  private FragmentOverallScoreBinding binding;
  /**
   * Filled by addKpis. When it is empty, showInfo falls back to the general info text.
   */
  private String infoMessage = "";
  /**
   * Last payload received, kept so the view can be redrawn on resume.
   */
  private JSONObject infosData;

  public OverallScoreFragment() {
    super();
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    binding = FragmentOverallScoreBinding.inflate(inflater, container, false);
    return binding.getRoot();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    binding = null;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews();
  }

  public void initViews() {
    binding.infoButton.setTypeface(appLib.getAppIconsFont());
    binding.infoButton.setOnClickListener(view -> showInfo());
    applyAppFontToTextView(binding.scoreDescription);
    applyAppFontToTextView(binding.scoreValue);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A sticky registration delivers the last customer-info event as soon as the fragment
    // registers.
    EventBus.getDefault().registerSticky(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (infosData != null) {
      Logger.debug("Updating after resume");
      // Redraws the stored data one second after resume. updateView still returns early if the
      // view is not visible by then.
      new Handler(Looper.getMainLooper()).postDelayed(() -> updateView(infosData), 1000);
    }
  }

  public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
    // Stored before drawing, so the data can be drawn later if the view cannot be drawn now.
    infosData = event.customerInfosData;
    updateView(event.customerInfosData);
  }

  public void updateView(JSONObject infos) {

    if (infos == null || getActivity() == null || !isVisible()) {
      return;
    }
    JSONObject object = null, qpObject = null, vehicle;
    // The vehicle on the current contract. Without it, neither the gauge nor the KPIs are drawn.
    vehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(infos);
    if (vehicle != null) {
      // The stat API outside demo mode uses "overallScore". Otherwise "qpTotal" is used.
      if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
        qpObject = vehicle.optJSONObject("overallScore");
        if (qpObject == null) {
          // other option is to use old if
          qpObject = null;
        }
      } else {
        qpObject = vehicle.optJSONObject("qpTotal");
      }
    }
    if (vehicle == null) {
      return;
    }
    // "overallScore" is the fallback. In the older path, "qpTotal" takes precedence whenever it is
    // present.
    object = vehicle.optJSONObject("overallScore");
    if (qpObject != null) {
      object = qpObject;
    }
    if (object != null) {
      // Translates the score descriptor, and a null result becomes an empty text.
      String scoreDescription = Utils.getString(getActivity(),
          object.optString("scoreDesc"));
      if (scoreDescription == null) {
        scoreDescription = "";
      }
      binding.scoreDescription.setText(scoreDescription);
      // Shows "score/maxScore", reading "value" when "score" is absent.
      binding.scoreValue.setText(object.optString("score", object.optString("value")) +
          "/" + object.optString("maxScore"));
      // Renders the characters "M" and "O" from the icon font as bitmaps for the gauge's two
      // icons.
      TextDrawable icon = new TextDrawable(getActivity());
      icon.setTextColor(appConfig().getPrimaryTextColor());
      icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      icon.setTypeface(appLib.getAppIconsFont());
      icon.setText("M");
      Bitmap iconBitmap = Utils.drawableToBitmap(icon);
      binding.scoreGraph.setIcon2(iconBitmap);
      icon = new TextDrawable(getActivity());
      icon.setTextColor(appConfig().getPrimaryTextColor());
      icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      icon.setTypeface(appLib.getAppIconsFont());
      icon.setText("O");
      iconBitmap = Utils.drawableToBitmap(icon);
      binding.scoreGraph.setIcon3(iconBitmap);
      double score = object.optDouble("score", object.optDouble("value", 0));
      double maxScore = object.optDouble("maxScore", 100000);
      // Converts the score to a sweep angle. For example, score 750 of 1000 gives 270 degrees. A
      // missing maxScore counts as 100000, and a missing score as 0.
      double scoreValueStroke = 360.0 * (score / maxScore);
      binding.scoreGraph.setValues((float) scoreValueStroke, null, null);
    }
    JSONArray kpi = null;
    try {
      // Stat API: a flat "kpis" array. Otherwise the array sits in kpis.kpi, and if "kpis" is
      // missing the resulting exception is logged and kpi stays null.
      if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
        kpi = vehicle.optJSONArray("kpis");
      } else {
        kpi = vehicle.optJSONObject("kpis").optJSONArray("kpi");
      }
    } catch (Exception e) {
      Logger.debug("Error loading kpis:", e);
    }
    // Without a KPI list, the existing rows are left as they are.
    if (kpi == null) {
      return;
    }

    // The rows are cleared once, so the additional KPIs below are appended after the main ones.
    binding.kpiContainer.removeAllViews();
    addKpis(kpi);

    try {
      // An optional second KPI list, added to the same container.
      JSONObject additionalKpi = vehicle.optJSONObject("additionalKpi");
      if (additionalKpi != null) {
        kpi = additionalKpi.optJSONArray("kpi");
        if (kpi != null) {
          addKpis(kpi);
        }
      }
    } catch (Exception ignored) {
    }
  }

  public void addKpis(JSONArray kpi) {
    int count = kpi.length();
    JSONObject oKpi;
    String skpiName, tempS, codeKpi;
    String scoreDescription;
    int score;
    // Reset on each call, so after updateView it holds only the texts from the last list passed
    // in.
    infoMessage = "";
    for (int i = 0; i < count; i++) {
      oKpi = kpi.optJSONObject(i);
      skpiName = oKpi.optString("name", "");
      // Falls back to "id" when the KPI has no "code".
      codeKpi = oKpi.optString("code", "");
      if (codeKpi.length() == 0) {
        codeKpi = oKpi.optString("id", "");
      }
      // Leaves out the overall-score KPIs, since the gauge already shows them.
      if ("OV01".equalsIgnoreCase(codeKpi) || "OVHZ".equalsIgnoreCase(codeKpi)
          || "TF01".equalsIgnoreCase(codeKpi)) {
        continue;
      }
      scoreDescription = oKpi.optString("scoreDesc");
      score = 0;
      // Inflating with a root attaches the row. The row is then fetched as the container's last
      // child.
      getActivity().getLayoutInflater().inflate(R.layout.overall_kpi_row_layout,
          binding.kpiContainer);
      ConstraintLayout kpiLayout = (ConstraintLayout) binding.kpiContainer.getChildAt(
          binding.kpiContainer.getChildCount() - 1);
      applyAppFontToViewGroup(kpiLayout);
      TextView kpiNameTv = kpiLayout.findViewById(R.id.kpi_name);
      TextView kpiRating = kpiLayout.findViewById(R.id.kpi_rating);
      // use the translated name when a translation for the code exists, otherwise keep the received name
      tempS = Utils.getString(getActivity(), codeKpi);

      if (tempS != null && tempS.length() != 0 && !tempS.equals(codeKpi)) {
        skpiName = tempS;
      }
      // Looks up the "<code>_info" text. Getting back the key itself counts as no text.
      tempS = Utils.getString(getActivity(), codeKpi + "_info");
      if (tempS != null && tempS.equals(codeKpi + "_info")) {
        tempS = "";
      }

      Logger.debug("kpi info per " + codeKpi + "_info:" + tempS);
      if (tempS != null && tempS.length() > 0) {
        // Each info text is preceded by a blank line, for example two texts give "\n\nA\n\nB".
        infoMessage = infoMessage + "\n\n" + tempS;
      }

      kpiNameTv.setText(skpiName);
      kpiRating.setText(Utils.getString(getActivity(), scoreDescription));
      // Maps the descriptor, ignoring case, to 1 to 5 filled dots. Any other value leaves 0.
      if (scoreDescription != null) {
        if ("EXCELLENT".equalsIgnoreCase(scoreDescription)) {
          score = 5;
        } else if ("VERY_GOOD".equalsIgnoreCase(scoreDescription)) {
          score = 4;
        } else if ("GOOD".equalsIgnoreCase(scoreDescription)) {
          score = 3;
        } else if ("POOR".equalsIgnoreCase(scoreDescription)) {
          score = 2;
        } else if ("VERY_POOR".equalsIgnoreCase(scoreDescription)) {
          score = 1;
        }
      }

      // Five dots, 7 dp each, with the first "score" of them drawn in the dark colour.
      DotsView dots = kpiLayout.findViewById(R.id.kpi_dots);
      dots.setDotSize(Utils.dpToPx(7, getResources()));
      dots.setDoneColor(ContextCompat.getColor(requireContext(), R.color.grey_900));
      dots.setDefaultColor(ContextCompat.getColor(requireContext(), R.color.grey_200));
      dots.setMaxScore(5);
      dots.setScore(score);
    }
  }

  public void showInfo() {
    // Uses the general text when no KPI contributed an info text.
    if (infoMessage == null || infoMessage.length() == 0) {
      infoMessage = getString(R.string.overall_info_text);
    }

    CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info),
        infoMessage, true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
  }
}
