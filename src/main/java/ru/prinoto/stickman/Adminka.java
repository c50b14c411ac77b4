/*
 * Admin screen for the local purchase records in PurchaseDatabase. The list shows one row per
 * purchase, with its _id and a delete button that removes that record. A header row holds a
 * spinner of fixed catalog ids and an Add button. Selecting in the spinner stores the id in mId;
 * Add inserts that id as a purchase and then calls Manifest.prepareAll. The database is opened in
 * onCreate and closed in onDestroy, and the cursor's lifecycle is handed to the activity.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.Arrays;
import java.util.List;

import roboguice.activity.RoboListActivity;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.Manifest;

public class Adminka extends RoboListActivity implements AdapterView.OnItemSelectedListener {

  /**
   * Open from onCreate until onDestroy; the row delete buttons and the Add button both write
   * through it.
   */
  PurchaseDatabase mPurchaseDatabase;
  ListAdapter mAdapter;
  CatalogAdapter mSpinAdapter;
  SceneManager mSceneManager = SceneManager.getInstance();
  /**
   * Catalog id last chosen in the spinner; the Add button inserts whatever value it holds.
   */
  private String mId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPurchaseDatabase = new PurchaseDatabase(this);

    Cursor cur = mPurchaseDatabase.queryAllPurchasedItems();
    // startManagingCursor ties the cursor to the activity's lifecycle, so it is deactivated and
    // requeried with the activity.
    startManagingCursor(cur);

    // The third argument turns on autoRequery, so a change to the underlying data requeries the
    // cursor.
    mAdapter = new CursorAdapter(this, cur, true) {

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View res = LayoutInflater.from(Adminka.this).inflate(com.animation.animator.videocreator.R.layout.adminka_item, null);
        return res;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter needs an "_id" column; its value is captured per bound row so the delete
        // button removes the record shown in that row.
        final String id = cursor.getString(cursor.getColumnIndex("_id"));
        TextView tw = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.adm_tw);
        tw.setText(id);
        Button del = (Button) view.findViewById(com.animation.animator.videocreator.R.id.adm_del);

        del.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            mPurchaseDatabase.deletePurchase(id);
            // Marks the current data as invalid right after the record is removed, so the list
            // stops showing the deleted row.
            notifyDataSetInvalidated();
          }
        });
      }
    };

    View header = LayoutInflater.from(this).inflate(com.animation.animator.videocreator.R.layout.adminka_header, null);
    Spinner spin = (Spinner) header.findViewById(com.animation.animator.videocreator.R.id.adm_sel);
    Button add = (Button) header.findViewById(com.animation.animator.videocreator.R.id.adm_add);

    mSpinAdapter = new CatalogAdapter(this);
    spin.setAdapter(mSpinAdapter);
    // The activity itself receives selection callbacks, which keep mId in step with the spinner.
    spin.setOnItemSelectedListener(this);

    add.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mPurchaseDatabase.insertPurchase(mId);
        Manifest.getInstance().prepareAll();
      }
    });

    // The header is added before setAdapter because older Android versions reject addHeaderView
    // once an adapter is set; it also shifts list positions by one.
    getListView().addHeaderView(header);
    getListView().setAdapter(mAdapter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mPurchaseDatabase.close();
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    // Spinner position i indexes straight into the catalog, because the adapter holds only those
    // items, in order.
    mId = mSpinAdapter.getItem(i);
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  private class CatalogAdapter extends ArrayAdapter<String> {

    /**
     * Six fixed ids; their order here is the order they appear in the spinner.
     */
    private List<String> mCatalog = Arrays.asList("all", "christmas", "newstickman", "editor", "lansatro.pc", "combo_rigid");

    public CatalogAdapter(Context context) {
      super(context, android.R.layout.simple_spinner_item);
      for (String el : mCatalog) {
        add(el);
      }
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      // With ArrayAdapter's default isEnabled every row is enabled; an isEnabled override would
      // grey out rows here.
      view.setEnabled(isEnabled(position));
      return view;
    }
  }
}
