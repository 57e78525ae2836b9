package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvedex.base.RR;

import java.util.ArrayList;

/**
 * Lets the user pick a country and its dialling code. The result carries "country" (the name),
 * "ccode" (the code without "+") and back the "action" it was started with (a page function for
 * request 6; absent for the submit-score picker, request 7). Cancel returns RESULT_CANCELED.
 */
public class CountryCodeActivity extends Activity {
	private static final String[][] COUNTRIES = {
		{ "Argentina", "54" }, { "Australia", "61" }, { "Brazil", "55" }, { "Canada", "1" },
		{ "China", "86" }, { "France", "33" }, { "Germany", "49" }, { "Hong Kong", "852" },
		{ "India", "91" }, { "Indonesia", "62" }, { "Italy", "39" }, { "Japan", "81" },
		{ "Korea", "82" }, { "Malaysia", "60" }, { "Mexico", "52" }, { "Netherlands", "31" },
		{ "Philippines", "63" }, { "Russia", "7" }, { "Singapore", "65" }, { "Spain", "34" },
		{ "Taiwan", "886" }, { "Thailand", "66" }, { "United Kingdom", "44" },
		{ "United States", "1" }, { "Vietnam", "84" }
	};

	/** The rows now listed, in list order. */
	private ArrayList<String[]> shown = new ArrayList<String[]>();
	private ArrayAdapter<String> adapter;
	private EditText searchname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RR.layout("countrycode"));
		setTitle(RR.string("selectcountry"));

		searchname = (EditText) findViewById(RR.id("searchname"));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView countries = (ListView) findViewById(RR.id("countries"));
		countries.setAdapter(adapter);
		countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] country = shown.get(position);
				setResult(RESULT_OK, new Intent().putExtra("country", country[0]).putExtra("ccode", country[1])
						.putExtra("action", getIntent().getStringExtra("action")));
				finish();
			}
		});
		findViewById(RR.id("searchbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(searchname.getText().toString());
			}
		});
		findViewById(RR.id("cancelbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		search("");
	}

	/**
	 * Lists the countries whose name contains the text (any case) or whose code starts with it (a
	 * leading "+" is ignored); empty text lists them all.
	 */
	private void search(String text) {
		String key = text.trim().toLowerCase();
		if (key.startsWith("+"))
			key = key.substring(1);
		shown.clear();
		adapter.clear();
		for (String[] country : COUNTRIES) {
			if (country[0].toLowerCase().contains(key) || country[1].startsWith(key)) {
				shown.add(country);
				adapter.add(country[0] + " (+" + country[1] + ")");
			}
		}
	}
}
