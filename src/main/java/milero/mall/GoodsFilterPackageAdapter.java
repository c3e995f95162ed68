/*
 * Adapter holding a list of filter packages that it fills from the local database or from a JSON
 * array, and binds to rows showing a picture, title and description. Both loading paths keep
 * packages of type 1 only when the "viplevel" preference is above 1. addFilterPackages also
 * rewrites each package's database row while preserving its stored detail fields. Tapping a row
 * starts one of two activities, chosen by the package type.
 */
package milero.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.DataBaseManager;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.R;
import milero.activity.WSApplication;

public class GoodsFilterPackageAdapter extends BaseAdapter {
	private LayoutInflater 				mInflater;			
	private Context 					mContext;
	private List<FilterPackageInfor> 	mFilterPackageInforList;
	private Handler                     mOutHandler;
	
	public GoodsFilterPackageAdapter(Context context, Handler handler) {
		mFilterPackageInforList = new ArrayList<FilterPackageInfor>();
		mContext = context;
		mOutHandler = handler;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	/**
	 * Returns the ID of the final list entry, or -1 when the list is empty.
	 */
	public int getLastPackageID() {
		int nCount = mFilterPackageInforList.size();
		if (nCount > 0) {
			return mFilterPackageInforList.get(nCount - 1).getPackageID();
		} else {
			return -1;
		}
	}
	
	/**
	 * The list is cleared and refilled only when the database returns at least one package, so an
	 * empty result keeps the current entries and returns 0. The count covers kept entries only:
	 * three packages, one of type 1, with viplevel at its default of 1 gives 2.
	 */
	public int readFilterPackagesFromDb() {
		int ncount = 0;
		List<FilterPackageInfor> fplist = DataBaseManager.getInstance().getFilterpackages();
		if (fplist.size() > 0) {
			mFilterPackageInforList.clear();
			for (FilterPackageInfor fpi : fplist) {
				if (fpi.getType() == 1) {
					// The default of 1 hides type-1 packages when the preference was never set.
					if (SharedPrefsUtil.getInt("viplevel", 1) > 1) {
						mFilterPackageInforList.add(fpi);
						ncount++;
					}
				} else {
					mFilterPackageInforList.add(fpi);
					ncount++;
				}
			}
		}
		
		return ncount;
	}
	
	public void clearFilterPackages() {
		mFilterPackageInforList.clear();
	}
	
	/**
	 * Appends to the current list without clearing it. Elements 0 to nCount-1 are read, so an
	 * nCount larger than the array, or a missing key, throws into the empty catch and stops the
	 * loop there; packages handled before that point stay added and saved.
	 */
	public void addFilterPackages(JSONArray jsonArray, int nCount) {
		JSONObject filterPackageObject;
		FilterPackageInfor fpi;
		
		try {
			for (int i = 0; i < nCount; i++) {						
				filterPackageObject = jsonArray.getJSONObject(i);

				int packageID = filterPackageObject.getInt("id");
				String packagePicUrl = filterPackageObject.getString("DemoPic");
				String packageFiltersPicUrl = filterPackageObject.getString("DownloadUrl");
				int type = filterPackageObject.getInt("type");
				int version = filterPackageObject.getInt("version");
				String packageTitle = filterPackageObject.getString("title");
				String packageDescript = filterPackageObject.getString("Descript");
				fpi = new FilterPackageInfor(packageID, packagePicUrl, packageFiltersPicUrl, type, version, packageTitle, packageDescript);
				
				// Same VIP rule as readFilterPackagesFromDb, but the database write below runs for
				// every package, including type-1 packages left out of the list.
				if (type == 1) {
					if (SharedPrefsUtil.getInt("viplevel", 1) > 1) {
						mFilterPackageInforList.add(fpi);
					}
				} else {
					mFilterPackageInforList.add(fpi);
				}
				
				// The detail description and detail picture URL are read before the row is deleted
				// so the re-saved row keeps them; null values are stored as empty strings.
				String packageDetailDescript = DataBaseManager.getInstance().getpackageDetailDescript(packageID);
				String packagedetailFiltersPicUrl = DataBaseManager.getInstance().getpackagedetailFiltersPicUrl(packageID);
				DataBaseManager.getInstance().deleteFilterpackage(packageID);
				
				packageDetailDescript = (packageDetailDescript == null) ? "" : packageDetailDescript;
				packagedetailFiltersPicUrl = (packagedetailFiltersPicUrl == null) ? "" : packagedetailFiltersPicUrl;
				DataBaseManager.getInstance().saveFilterpackage(packageID, packagePicUrl, packageFiltersPicUrl, type, version, 
																packageTitle, packageDescript, packagedetailFiltersPicUrl, 
																packageDetailDescript);
			}
		}catch (Exception e) {
            
        }
	}
	
	@Override
	public int getCount() {
		return mFilterPackageInforList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilterPackageInforList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position serves as the item ID.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HelpViewHolder helpViewHolder;
		
		final int pos = position;
		if (convertView == null) {	
			convertView = mInflater.inflate(R.layout.mall_goods_filters_item, parent, false);	
			
			helpViewHolder = new HelpViewHolder();
			
			helpViewHolder.mImageFilters = (ImageView)convertView.findViewById(R.id.filters_iv);
			helpViewHolder.mFiltersTitle = (TextView)convertView.findViewById(R.id.title_tv);
			helpViewHolder.mFiltersScript  = (TextView)convertView.findViewById(R.id.descrpt_tv);
			
			convertView.setTag(helpViewHolder);	
		}
		else{		
			helpViewHolder = (HelpViewHolder)convertView.getTag();
		}
		
		WSApplication.getInstance().mImageLoader.DisplayImage(mFilterPackageInforList.get(position).getPackagePicUrl(), helpViewHolder.mImageFilters);
		helpViewHolder.mFiltersTitle.setText(mFilterPackageInforList.get(position).getPackageTitle());
		helpViewHolder.mFiltersScript.setText(mFilterPackageInforList.get(position).getPackageDescript());
        		
		// The listener is set on every bind because a recycled row would otherwise keep a listener
		// for its old position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type-1 packages open PersonalFiltersActivity and also pass the title; all other
				// types open DetailFiltersActivity without it.
				if (mFilterPackageInforList.get(pos).getType() == 1) {
					Intent intent = new Intent(mContext, PersonalFiltersActivity.class);
					
					intent.putExtra("packageid", mFilterPackageInforList.get(pos).getPackageID());
					intent.putExtra("type", mFilterPackageInforList.get(pos).getType());
					intent.putExtra("packagefilterspicurl", mFilterPackageInforList.get(pos).getPackageFiltersPicUrl());
					intent.putExtra("packageTitle", mFilterPackageInforList.get(pos).getPackageTitle());
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, DetailFiltersActivity.class);
					
					intent.putExtra("packageid", mFilterPackageInforList.get(pos).getPackageID());
					intent.putExtra("type", mFilterPackageInforList.get(pos).getType());
					intent.putExtra("packagefilterspicurl", mFilterPackageInforList.get(pos).getPackageFiltersPicUrl());
					
					mContext.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Stored in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class HelpViewHolder {
	    ImageView mImageFilters;
	    TextView mFiltersTitle;
	    TextView mFiltersScript;
	}
}
