/*
 * Adds a new group or edits an existing one; the "edit_group_id" intent extra picks the mode. A
 * positive id loads that group's name and color from AppSQLData into the form; 0 or a missing
 * extra leaves the form empty for adding. The chosen color lives in currentBackgroundColor: the
 * picker dialog sets it, a long press on the color button resets it to 0, and the saved-instance
 * bundle carries it across recreation. The save button validates the name through validData, then
 * updates or inserts and finishes, or shows the returned message resource as a toast.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;

public class TabGroupsAdd extends Activity implements View.OnClickListener {

	EditText etAddEditGroup;
	Button btnAddGroup;
	/**
	 * Each database use in this class opens db, runs one query or write, and closes it again.
	 */
	AppSQLData db = new AppSQLData(this);
	/**
	 * 0 stands for "no color chosen". It is what the long press restores, and it is what gets
	 * stored when no color was picked.
	 */
	int currentBackgroundColor = 0;
	boolean color_is_set = false;
	long intent_group_id;
	String edit_group_name, edit_group_color;
	ImageButton ibGroupsAddColorSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_groups_add);

		etAddEditGroup = (EditText) findViewById(R.id.etGroupAddEdit);
		btnAddGroup = (Button) findViewById(R.id.btnAddGroup);
		ibGroupsAddColorSelect = (ImageButton) findViewById(R.id.ibGroupsAddSelectColor);
		btnAddGroup.setOnClickListener(this);
		ibGroupsAddColorSelect.setOnClickListener(this);
		// Removes the tint and zeroes the color, so the next save stores 0 instead of the last
		// picked color.
		ibGroupsAddColorSelect.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etAddEditGroup.setBackgroundDrawable(null);
				color_is_set = false;
				currentBackgroundColor = 0;
				return true;
			}
		});

		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, which selects add mode; every mode check below
		// tests for a value above 0.
		intent_group_id = intent.getLongExtra("edit_group_id", 0);
		// load the name and color of the group being edited
		if (intent_group_id > 0) {
			try {
				db.open();
				Cursor cursor = db.getGroupNameByID(intent_group_id);
				int cursor_key_name = cursor.getColumnIndex("Name");
				int cursor_key_color = cursor.getColumnIndex("Color");
				// Keeps the last row read; with no row, name and color stay null.
				while (cursor.moveToNext()) {
					edit_group_name = cursor.getString(cursor_key_name);
					edit_group_color = cursor.getString(cursor_key_color);
				}
				cursor.close();
				db.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (intent_group_id > 0) {
			etAddEditGroup.setText(edit_group_name);
			setTitle(R.string.rename_group_title);
			boolean color_preference = true;
			try {
				// The stored color is hex without '#'. For example "FF0000" becomes "#FF0000",
				// which is opaque red. A malformed or null value throws before the assignment, so
				// the color stays 0 and the field keeps its plain background.
				currentBackgroundColor = Color.parseColor("#" + edit_group_color);
			} catch (Exception e) {
				e.printStackTrace();
				color_preference = false;
			}
			if (color_preference) {
				try {
					Drawable sd = getResources().getDrawable(R.drawable.base_white_gray_color);
					// SCREEN blending lightens the base drawable toward the chosen color. The same
					// tint code is repeated after a pick and after a restore.
					sd.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
					etAddEditGroup.setBackgroundDrawable(sd);
					etAddEditGroup.setHeight(70);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			btnAddGroup.setText(R.string.edit_good);
		} else {
			btnAddGroup.setText(R.string.add_group);
		}

	}

	/**
	 * Returns 1 when the name is acceptable; otherwise it returns the string resource id of the
	 * error message that onClick shows.
	 */
	public int validData(String groupname) {
		int validNameFlag = validName(groupname);
		if (validNameFlag != 1) {
			return validNameFlag;
		}
		return 1;
	}

	private int validName(String groupname) {
		int validNameReturn = R.string.valid_name_1; // лимит на кол-во
														// символов|- имя
														// должно быть не
														// пустым
		String arg_name = "";
		int max_length_name = 100;// лимит на кол-во символов

		// Length is tested before trimming. For example "   " passes here, trims to "", and is
		// rejected by the next check with valid_name_1.
		if (groupname.length() > 0) {
			arg_name = groupname.trim(); // удаляем пробелы в начале и в конце
			// минимум 1 символ в "Имени"
			if (arg_name.length() < 1) {
				validNameReturn = R.string.valid_name_1; // лимит на кол-во
															// символов
				return validNameReturn;
			}

			// Длина не более 100 символов для "Имени"
			if (arg_name.length() > max_length_name) {
				validNameReturn = R.string.valid_name_2; // лимит на кол-во
															// символов
				return validNameReturn;
			}

			// проверка на существование
			db.open();
			// The duplicate check uses the trimmed name; any count above 0 from the "Counter"
			// column returns valid_name_3.
			Cursor cursor = db.getGroupCountByName(arg_name);
			int cursor_key = cursor.getColumnIndex("Counter");
			int same_name_count = 0;
			while (cursor.moveToNext()) {
				same_name_count = cursor.getInt(cursor_key);
			}
			cursor.close();
			db.close();
			if (same_name_count > 0) {
				validNameReturn = R.string.valid_name_3;
				return validNameReturn;
			}

			// все "проверки" пройдены - возвращаем 1
			return 1;
		} else { // лимит на кол-во символов
			validNameReturn = R.string.valid_name_1;
			return validNameReturn;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnAddGroup:
			// Validation uses the trimmed name; InsertGroup and updateGroup trim the text they save.
			int valid_name = validData(String.valueOf(etAddEditGroup.getText()));
			// In edit mode, a true result from isGroupNameExists for this id and the untrimmed
			// text replaces whatever validData returned with 1.
			if (intent_group_id > 0) {
				db.open();
				boolean is_group_exists = db.isGroupNameExists(intent_group_id, String.valueOf(etAddEditGroup.getText()));
				db.close();
				if (is_group_exists == true) {
					valid_name = 1;
				}
			}
			if (valid_name == 1) {
				if (intent_group_id > 0) {
					db.open();
					// Saves the color as an int: 0 if nothing was picked or it was reset,
					// otherwise the loaded or picked value.
					db.updateGroup(String.valueOf(etAddEditGroup.getText()), currentBackgroundColor, intent_group_id);
					db.close();
				} else {
					db.open();
					db.InsertGroup(String.valueOf(etAddEditGroup.getText()), currentBackgroundColor);
					db.close();
				}

				finish();
			} else {
				// Here valid_name is a string resource id, not 1, so it can be resolved to the
				// message text.
				Toast toast = Toast.makeText(getBaseContext(), getResources().getText(valid_name), Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		case R.id.ibGroupsAddSelectColor:
			ColorSelectDialog();
			break;

		}
	}

	private void ColorSelectDialog() {
		// setup the alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// get the layout inflater
		LayoutInflater inflater = getLayoutInflater();

		// inflate the layout for the dialog by passing null as the
		// parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.color_selector, null);
		// Declared final so the OK listener below can read the picker's selection.
		final ColorPickerView cpv = (ColorPickerView) view.findViewById(R.id.color_picker_view);

		// Not cancelable, so only the OK or Cancel button closes the dialog; Cancel leaves the
		// current color unchanged.
		builder.setMessage(R.string.color_select).setView(view).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.color_select_ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						currentBackgroundColor = cpv.getSelectedColor();
						try {
							Drawable sd = getResources().getDrawable(R.drawable.base_white_gray_color);
							sd.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
							etAddEditGroup.setBackgroundDrawable(sd);
							etAddEditGroup.setHeight(70);
							color_is_set = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Saves the color so a pick survives recreation, such as a rotation.
	    savedInstanceState.putInt("GROUP_COLOR", currentBackgroundColor);
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Runs after onCreate, so in edit mode the restored value replaces the color loaded from
	    // the database, and the tint is applied again.
	    currentBackgroundColor = savedInstanceState.getInt("GROUP_COLOR");
	    try {
			Drawable sd = getResources().getDrawable(R.drawable.base_white_gray_color);
			sd.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
			etAddEditGroup.setBackgroundDrawable(sd);
			etAddEditGroup.setHeight(70);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
