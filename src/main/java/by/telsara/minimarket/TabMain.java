/*
 * Main menu screen: four buttons each open one screen for search, goods, groups and uchet, all
 * through the shared onClick.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class TabMain extends Activity implements View.OnClickListener {

	Button btnSearch, btnGoods, btnGroups, btnUchet, btnSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnGoods = (Button) findViewById(R.id.btnGoods);
		btnGroups = (Button) findViewById(R.id.btnGroups);
		btnUchet = (Button) findViewById(R.id.btnUchet);

		btnSearch.setOnClickListener(this);
		btnGoods.setOnClickListener(this);
		btnGroups.setOnClickListener(this);
		btnUchet.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		Intent intent;
		// Each case starts its activity without finishing this one, so Back returns to this menu.
		switch (view.getId()) { 
		case R.id.btnSearch:
			intent = new Intent(this, TabSearch.class);
			startActivity(intent);
			break;
		case R.id.btnGoods:
			intent = new Intent(this, TabGoods.class);
			startActivity(intent);
			break;
		case R.id.btnGroups:
			intent = new Intent(this, TabGroups.class);
			startActivity(intent);
			break;
		case R.id.btnUchet:
			intent = new Intent(this, TabUchet.class);
			startActivity(intent);
			break;
		}
	}
}
