/*
 * Loads one page of short form-submission summaries from the web service for a list view. select
 * logs an analytics event and posts the filter and paging values. It then parses the response into
 * an access string, the page of FormValueMini rows and a total count, and passes them to
 * selectListener.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;

import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormValueMini {
	public int id;
	public int formId;
	public String formName;
	public int formColor;
	public String date;

	public String userCode;
	public String userName;
	public int userCustCode;

	public int custCode;
	public String custName;
	public String custPicture;

	public static WebService select(Activity mActivity,
									String access,
									int formId,
									int custCode,
									int pageNum,
									int pageSize,
									final selectListener listener) {
		// The analytics event is recorded on every call, before the request is built.
		AnalyticsUtility.setEvent(mActivity, "Form", "View List Mini");
		return WebService.newInstance(mActivity)
				.setAction("RVCRM_05_06")
				.setParam("formId", formId)
				.setParam("access", access)
				.setParam("pageNum", pageNum)
				.setParam("pageSize", pageSize)
				.setParam("custCode", custCode)
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject json) {
						try {
							JSONArray jsonArr = json.getJSONArray("Data");
							// "Data" holds a string at index 0 and the rows array at index 1. The
							// count comes from the "Message" string, so "42" gives 42.
							String access = jsonArr.getString(0);
							List<FormValueMini> list = setProperty(jsonArr.getJSONArray(1));
							listener.success(access, list, Integer.valueOf(json.getString("Message")));
						} catch (JSONException e) {
							listener.error(e.getMessage());
						}
					}

					@Override
					public void error(String message) {
						listener.error(message);
					}
				})
				.post();
	}

	/**
	 * Every key is required, and the first missing one throws out to the caller's catch, so the
	 * listener gets an error and never a partial list.
	 */
	private static List<FormValueMini> setProperty(JSONArray json) throws JSONException {
		List<FormValueMini> result = new LinkedList<>();
		for (int i = 0; i <= json.length() - 1; i++) {
			JSONObject obj = json.getJSONObject(i);
			FormValueMini item = new FormValueMini();
			item.id = obj.getInt("Id");
			item.formId = obj.getInt("Form_Id");
			item.formName = obj.getString("form_name");
			// The color is not read from JSON but derived from the form id through
			// Form.getFormColor.
			item.formColor = Form.getFormColor(item.formId);
			item.date = obj.getString("date");
			item.userCode = obj.getString("user_code");
			item.userName = obj.getString("user_name");
			item.userCustCode = obj.getInt("user_cust_code");
			item.custCode = obj.getInt("cust_code");
			item.custName = obj.getString("cust_name");
			item.custPicture = obj.getString("cust_picture");
			result.add(item);
		}
		return result;
	}

	public interface selectListener {
		void success(String access, List<FormValueMini> list, int count);

		void error(String message);
	}
}
