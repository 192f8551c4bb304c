/*
 * Wraps a spinner and a progress bar in one layout, so a screen can show a loading state while the
 * spinner's choices are fetched.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomSpinner extends RelativeLayout{

    ArrayAdapter<String> emptyAdapter;
    Spinner spinner;
    ProgressBar progress;
    Context context;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // Inflating into this view must come before initViews, which finds both children by id.
        LayoutInflater.from(context).inflate(R.layout.groups_spinner, this, true);
        List<String> spinnerArray = new ArrayList<>(Arrays.asList(new String[]{}));
        emptyAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, spinnerArray);

        initViews();
    }

    private void initViews(){
        spinner = (Spinner) findViewById(R.id.gr_spinner);
        progress = (ProgressBar) findViewById(R.id.gr_progress);
    }

    /**
     * true blanks the spinner with the empty adapter and shows the progress bar. false only hides
     * the progress bar, leaving the empty list until setAdapter supplies real items.
     */
    public void loading(boolean loading){

        if(loading)
            spinner.setAdapter(emptyAdapter);
        progress.setVisibility(loading? View.VISIBLE:View.GONE);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Tags the inner spinner with this wrapper's id, so one listener shared by several of
        // these can tell them apart through the parent view's tag.
        spinner.setTag(getId());
        spinner.setOnItemSelectedListener(listener);
    }

    public void setAdapter(SpinnerAdapter adapter){
        spinner.setAdapter(adapter);
    }

    public int getSelectedItemPosition() {
        return spinner.getSelectedItemPosition();
    }

    public SpinnerAdapter getAdapter() {
        return spinner.getAdapter();
    }

}
