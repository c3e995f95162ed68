/*
 * Shows one personal filter package with its title. Below the title it shows either a detail and
 * loading panel or, once the package's demo archive is on disk, a list of its filters. The package
 * id, title and picture URL come from the launching intent. Filter names, the description and the
 * archive URL come from FilterDbManager or, when not cached, from a filterDetail POST whose reply
 * is saved back to the database. applyDemoPackage either unzips the archive and builds the list,
 * or asks FilterDownloader to fetch it. onResume gives messageHandler to FilterDownloader, and
 * handleMessage reruns applyDemoPackage when the archive completes and passes per-filter progress
 * to FilterListAdapter.
 */
package milero.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ToastUtil;
import app.util.ZipUtils;

import app.net.http.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.net.http.request.JsonRequest;

import com.database.FilterDbManager;
import com.utils.NetworkUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.BaseActivity;
import milero.mall.download.FilterDownloader;

public class PersonalFiltersActivity extends BaseActivity implements View.OnClickListener, Handler.Callback
{
	private ListView filterList;
	private FilterListAdapter filterAdapter;
	private RelativeLayout headerLayout;
	private TextView titleText;
	private ImageView previewImage;
	private View loadingView;
	private TextView loadingText;
	private TextView infoText;
	private TextView detailButton;
	private Bitmap backgroundBitmap;
	private Handler messageHandler;
	
	/**
	 * Stays 0 when the intent has no extras. A value of -1 skips the database lookup and the
	 * folder creation.
	 */
	private int packageId;
	private String packageTitle;
	private String filterPicUrl;
	private File filterDir;
	/**
	 * Both this and downloadUrl, the demo archive URL, must be non-empty for cached details to
	 * count as loaded.
	 */
	private String filterDescription = "";
	private String downloadUrl = "";
	/**
	 * Parallel lists in which the same index refers to the same filter. Their order comes from
	 * database map iteration or from the shuffled server reply.
	 */
	private List<String> filterTitles = new ArrayList<String>();
	private List<String> filterNames = new ArrayList<String>();
	
	/**
	 * Decides whether showDetail and initViews ask the server or go straight to applyPackage.
	 */
	private boolean detailLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filters_activity);
		
		messageHandler = new ActivityHandler(this);
		
		Intent intent = getIntent();
		if(intent.getExtras() != null )
		{
			packageId = intent.getExtras().getInt("packageid");
			int type = intent.getExtras().getInt("type");
			filterPicUrl = intent.getExtras().getString("packagefilterspicurl");
			packageTitle = intent.getExtras().getString("packageTitle");
		}
		
		if(packageId != -1)
		{
			Map<String, String> filters = FilterDbManager.getInstance().getDetailFilters(packageId);
			if(filters.size() > 0)
			{
				for (Map.Entry<String, String> entry : filters.entrySet()) 
				{
					String key = entry.getKey();
					String value = entry.getValue();
					filterNames.add(key);
					filterTitles.add(value);
			    }
				filterDescription = FilterDbManager.getInstance().getPackageDescription(packageId);
				downloadUrl = FilterDbManager.getInstance().getPackageDetailPicUrl(packageId);
				// Cached filter rows alone are not enough: without a description and archive URL,
				// the server is asked again.
				if(filterDescription != null && !filterDescription.isEmpty() && downloadUrl != null && !downloadUrl.isEmpty())
				{
					detailLoaded = true;
				}
			}
			
			// The folder at the personal filter path plus the id receives the archive download.
			// mkdir creates only the last level, so the parent path must already exist.
			filterDir = new File(MediaStorage.getPersonalFilterPath()+packageId);
			if(!filterDir.exists())
			{
				filterDir.mkdir();
			}
		}
		
		initViews();
	}
	
	@Override
	protected void onDestroy()
	{
		// Frees this screen's bitmaps and cancels any downloads keyed by its filter names.
		super.onDestroy();
		if(backgroundBitmap != null)
		{
			BitmapHelper.recycleBitmap(backgroundBitmap);
		}
		if(filterAdapter != null)
		{
			filterAdapter.recycleBitmaps();
		}
		for(int i = 0; i < filterNames.size(); i++)
		{
			String name = filterNames.get(i);
			FilterDownloader.getInstance().cancel(name);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The downloader is a shared instance, so its callbacks are pointed back at this activity
		// each time it returns to the foreground.
		FilterDownloader.getInstance().setHandler(messageHandler);
	}
	
	/**
	 * RGB_565 drops alpha and uses 2 bytes per pixel instead of 4. On OutOfMemoryError the field
	 * keeps its previous value, which is null on the first call.
	 */
	private Bitmap loadBackgroundBitmap() 
	{
		try 
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();// 解析位图的附加条件  
			opts.inSampleSize = 1;
			opts.inPreferredConfig = Bitmap.Config.RGB_565; // 默认的是ARGB_8888 
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_title, opts);
		} 
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		
		return backgroundBitmap;
	}	
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch(id)
		{
		case R.id.return_capture: 
			finish();
			break;
		case R.id.packagedetail:
			//点击查看详情按钮
			showDetail();
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Switches to the loading state, then either requests the details or applies the cached
	 * package. The request's error listener and a failed archive download (message -1) both bring
	 * the detail panel back.
	 */
	public void showDetail()
	{
		//显示Loading界面
		loadingView.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		previewImage.setVisibility(View.VISIBLE);
		infoText.setVisibility(View.INVISIBLE);
		detailButton.setVisibility(View.INVISIBLE);
		
		if(!detailLoaded)
		{
			RequestQueue mQueue = RequestManager.getQueue();
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("lang", ApplicationUtils.getLanguage(PersonalFiltersActivity.this));
			maps.put("filterTableId", Integer.toString(packageId));			
			JsonRequest request = new JsonRequest(Request.Method.POST, MallService.serverUrl() + "/public/index.php?_url=/milero/filterDetail", maps, createDetailListener(), createErrorListener());
			mQueue.add(request);
		}
		else
		{
			applyPackage();
		}
	}
	
	/**
	 * Parses the detail reply, appends its filters to the name and title lists, and stores the
	 * package in the database before applying it.
	 */
	private Response.Listener<JSONObject> createDetailListener() 
	{
		return new Response.Listener<JSONObject>()	
			{
				@Override
				public void onResponse(JSONObject response) 
				{
						try 
						{
							Map<String, String> filters = new LinkedHashMap<String, String>();
							int id = response.getInt("id");
							downloadUrl = response.getString("DetailDownloadUrl");
							filterDescription = response.getString("DetailFilterDescript");
							
							JSONArray array = response.getJSONArray("EachDetailTitle");
							int count = array.length();
							if(count > 0)
							{
								// Draws random indices until each has been taken once, so filters
								// are kept in random order. With 3 entries, the draws 2, 2, 0, 1
								// give the order 2, 0, 1, and the repeated 2 is skipped.
								Vector<Integer> vTempIndex = new Vector<Integer>();
								Random random = new Random();
								boolean Continue = true;
								while(Continue)
								{
									int iRandom = random.nextInt(count);
									if (!vTempIndex.contains(iRandom)) 
									{
										vTempIndex.add(iRandom);
										JSONObject info = (JSONObject)array.get(iRandom);
										String filename = info.getString("Filename");
										String filtertitle  = info.getString("Title");
										
										filters.put(filename, filtertitle);
										
										filterNames.add(filename);
										filterTitles.add(filtertitle);
									}
									
									if(vTempIndex.size() == count)
									{
										Continue = false;
									}
								}
							}
							
							// Package details are updated, the old filter rows are deleted, and
							// the LinkedHashMap is inserted last so the stored rows keep the
							// shuffled order.
							FilterDbManager.getInstance().updatePackageDetails(id, downloadUrl, filterDescription);
							FilterDbManager.getInstance().deleteDetailFilters(id);
							FilterDbManager.getInstance().insertDetailFilters(id, filters);
							
							detailLoaded = true;
								
							applyPackage();
				        }
				        catch (Exception e) 
				        {
				        }
				}

			};
	}
	
	/**
	 * Acts only while loading is shown, returning to the detail panel so the button can be tapped
	 * again.
	 */
	private Response.ErrorListener createErrorListener() 
	{
		return new Response.ErrorListener()	
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					if(loadingView.getVisibility() == View.VISIBLE)
					{
						loadingView.setVisibility(View.GONE);
						loadingText.setVisibility(View.GONE);
						previewImage.setVisibility(View.VISIBLE);
						infoText.setVisibility(View.VISIBLE);
						detailButton.setVisibility(View.VISIBLE);
					}
				}
			};
	}
	
	private void initViews()
	{
		filterList = (ListView) findViewById(R.id.listviewfilters);
		
		loadingView = findViewById(R.id.loadingView);
		loadingText = (TextView) findViewById(R.id.loadingText);
		infoText = (TextView) findViewById(R.id.packagedesc);
		detailButton = (TextView) findViewById(R.id.packagedetail);
		detailButton.setOnClickListener(this);
		previewImage = (ImageView) findViewById(R.id.packagepreview);
		
		headerLayout = (RelativeLayout) findViewById(R.id.titleBar);
		ImageView background = (ImageView) headerLayout.findViewById(R.id.gallery_header_bg);
		background.setImageBitmap(loadBackgroundBitmap());
		
		TextView title = (TextView) headerLayout.findViewById(R.id.tv_gallery_title);
		title.setTextColor(getResources().getColor(R.color.white));
		titleText = (TextView) findViewById(R.id.tv_gallery_title);
		ImageView back = (ImageView) findViewById(R.id.return_capture);
		back.setOnClickListener(this);
	
		titleText.setText(packageTitle);
		
		// On first entry, details are fetched from the server unless the database already had
		// them.
		if(!detailLoaded)
		{
			RequestQueue mQueue = RequestManager.getQueue();
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("lang", ApplicationUtils.getLanguage(PersonalFiltersActivity.this));
			maps.put("filterTableId", Integer.toString(packageId));			
			JsonRequest request = new JsonRequest(Request.Method.POST, MallService.serverUrl() + "/public/index.php?_url=/milero/filterDetail", maps, createDetailListener(), createErrorListener());
			mQueue.add(request);
		}
		else
		{
			applyPackage();
		}
	}	
	
	private void applyPackage()
	{
		applyDemoPackage();
	}		

	/**
	 * For packageId 7 and an archive URL ending in demo.zip, the key is demo_7. The file is the
	 * personal filter path plus 7/demo.zip, and it unpacks into 7/demo_7. A null downloadUrl does
	 * nothing.
	 */
	private void applyDemoPackage()
	{
		if(downloadUrl != null)
		{
			String key = "demo_"+packageId;
			String filename = getFileName(downloadUrl);
			String filepath = MediaStorage.getPersonalFilterPath()+packageId+File.separator+filename;
			if(ApplicationUtils.isFileDownloaded(key, filepath))
			{
				ZipUtils.unzip(new File(filepath), MediaStorage.getPersonalFilterPath()+packageId+File.separator+"demo_"+packageId);
				setupFilterList();
				
				// Once the list is ready, the loading panel and the header are hidden, leaving the
				// list in view.
				if(loadingView.getVisibility() == View.VISIBLE)
				{
					loadingView.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					previewImage.setVisibility(View.INVISIBLE);
					infoText.setVisibility(View.INVISIBLE);
					detailButton.setVisibility(View.INVISIBLE);
					headerLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				if(NetworkUtility.isNetworkAvailable(this))
				{
					// The result arrives in handleMessage. Completion (what 2) for this URL reruns
					// this method, which then finds the file and unpacks it.
					FilterDownloader.getInstance().download(downloadUrl, key, filterDir);
				}
				else
				{
					ToastUtil.showText(this, getResources().getString(R.string.nonetworktips), Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	private void setupFilterList()
	{
		filterAdapter = new FilterListAdapter(this, messageHandler, packageId, filterPicUrl);
		// The stored level minus one sets how many filters are listed, capped at the number
		// available. With level 4 and 10 filters, 3 are added. With the default level 1, none are
		// added. A level of 0 gives -1, which also adds none.
		int viplevel = PrefsUtil.getInt("viplevel", 1) - 1;
		if(viplevel > filterNames.size())
		{
			viplevel = filterNames.size();
		}
		
		for(int i = 0; i < viplevel; i++)
		{
			filterAdapter.addItem(filterNames.get(i), filterTitles.get(i));
		}
		filterList.setAdapter(filterAdapter);

		filterAdapter.setListView(filterList);
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		// Messages whose arg1 is not 1 return false, so the Handler's own handleMessage receives
		// them. In the rest, obj is the download key and what is 1 for progress, 2 for completion
		// and -1 for failure.
		if (msg.arg1 != 1) 
		{
			return false;
		}
		
        switch (msg.what) 
        {
        case 1:
        {
                String key = (String)msg.obj;
                // A filter picture download is recognized by the package picture URL appearing in
                // its key, and "downname" names the row to update.
                if(key.contains(filterPicUrl))
                {
                	String filtername = msg.getData().getString("downname");
                	filterAdapter.updateProgress(filtername, msg.arg2);
                }
                break;
        }
        case -1:
        {
        	String key = (String)msg.obj;
        	// A failed archive download returns to the detail panel, while a failed picture
        	// download only rebinds the list.
        	if(key.compareTo(downloadUrl) == 0)
        	{
        		if(loadingView.getVisibility() == View.VISIBLE)
				{
					loadingView.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					previewImage.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.VISIBLE);
					detailButton.setVisibility(View.VISIBLE);
				}
        	}
        	else if(key.compareTo(filterPicUrl) == 0)
        	{
        		filterAdapter.notifyDataSetChanged();
        	}  
        	break;
        }
        case 2:
        {
        	String key = (String)msg.obj;
        	if(key.compareTo(downloadUrl) == 0)
        	{
        		applyDemoPackage();
        	}
        	else if(key.contains(filterPicUrl))
			{
				String filtername = msg.getData().getString("downname");
				filterAdapter.updateProgress(filtername, 100);
			}
        	break;
        }
        }
		
		return true;
	}
	
	/**
	 * Returns the part after the last slash: "a/b/pack.zip" gives "pack.zip", and a path with no
	 * slash gives "".
	 */
	private String getFileName(String strPath) 
	{
	    int start = strPath.lastIndexOf('/');
	    if (start < 0) 
	    {
	        return "";
	    }
	    return strPath.substring(start + 1);
	} 
}
