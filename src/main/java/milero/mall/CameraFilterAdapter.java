/*
 * Lists the app's camera modes in a mall screen and tracks each mode's download and use state. The
 * constructor builds one FilterItem per mode and seeds its status and percent from FilterDbManager
 * download logs through refreshItemStatus. getView then binds items into recycled rows. Tapping a
 * row's price area either opens a ready mode through openFilter or begins a download through
 * startDownload. updateProgress, given a mode name and percent, repaints a single row through
 * refreshItemView, so setListView must be called before any progress arrives.
 */
package milero.mall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApplicationUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ToastUtil;
import app.util.ZipUtils;

import com.database.FilterDbManager;
import com.utils.GlobolConfiguration.CaptureModel;
import com.rensabex.CpuInfo;
import com.utils.NetworkUtility;
import com.ui.ProcessView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import milero.activity.ActivityHelper;
import milero.activity.CaptureActivity;
import milero.mall.download.FilterDownloader;

/**
 * Item status is a raw int throughout. 0 means no usable log, 1 is set on tap or by updateProgress
 * below 100, 2 means complete and usable, and 3 means partly logged in the database.
 */
public class CameraFilterAdapter extends BaseAdapter
{
	/**
	 * Each key serves as the item name, the zip and folder name under the camera filter path, and
	 * the name used for download logs in FilterDbManager. openFilter compares against these keys
	 * to pick a capture mode.
	 */
	public static String panoramaKey = "PanoramaCamera";
	public static String faceKey = "FaceCamera";
	public static String videoRecKey = "VideoRecCamera";
	public static String decolorKey = "DecolorCamera";
	public static String tiltShiftKey = "TiltShiftCamera";

	// the cameras that run without a download only on a NEON CPU
	public static final String FIRST_NEON_EFFECT = "PanoramaCamera";
	public static final String SECOND_NEON_EFFECT = "FaceCamera";
	public static final String THIRD_NEON_EFFECT = "VideoRecCamera";
	
    private Context context;
    private Handler handler;
    private LayoutInflater inflater;

    private ListView listView;
    /**
     * Positions passed to getView, getItem and the click listeners index straight into this list,
     * so its order is the row order.
     */
    private List<FilterItem> items = new ArrayList<FilterItem>();

    /**
     * Every mode item is built and its state loaded from the database before any is added. The
     * nested braces only narrow the scope of the locals.
     */
    public CameraFilterAdapter(Context context,Handler handler)
    {
    	this.context = context;
    	this.handler = handler;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	{  		
    		FilterItem item = new FilterItem(R.drawable.filter_4, videoRecKey, this.context.getResources().getString(R.string.videorec), "VideoRecCamera is VideoRecCamera", true);
    		refreshItemStatus(item);
    		{
    			FilterItem item2 = new FilterItem(R.drawable.filter_0, faceKey, this.context.getResources().getString(R.string.miniature), "FaceCamera is FaceCamera", true);
		    	refreshItemStatus(item2);
			    {		    	
			    	FilterItem item3 = new FilterItem(R.drawable.filter_2, panoramaKey, this.context.getResources().getString(R.string.panorama), "ParoramaCamera is Parorama", true);
			    	refreshItemStatus(item3);
				    {		    	
				    	FilterItem item4 = new FilterItem(R.drawable.filter_1, decolorKey, this.context.getResources().getString(R.string.decolor), "DecolorCamera is DecolorCamera",true);
				    	refreshItemStatus(item4);
				    	{
				    		FilterItem item5 = new FilterItem(R.drawable.filter_3, tiltShiftKey, this.context.getResources().getString(R.string.tiltshift),"TiltShiftCamera is TiltShiftCamera",true);
				    		refreshItemStatus(item5);
				    		
				    		// When video recording is disabled, its item is left out and the face
				    		// camera item becomes position 0, shifting every later position down
				    		// by one.
				    		if(!ApplicationUtils.isVideoRecDisabled())
				    		{
				    			items.add(item);
				    		}
				    		items.add(item2);
				    		items.add(item3);
				    		items.add(item4);
				    		items.add(item5);				    			
				    	}
			    	}
				}
			}		
    	}
    }
    
    /**
     * Repaints one row in place instead of rebinding the whole list. ListView children only cover
     * the visible rows, so the adapter index is shifted by the first visible position: index 7
     * with first visible 5 is child 2. A row that is off screen gives null and is skipped; getView
     * draws its current state when it scrolls back in.
     */
    private void refreshItemView(int index)
    {
    	int start = listView.getFirstVisiblePosition();
    	
    	View v = listView.getChildAt(index - start);
        if (v != null) 
        {
        	int process = items.get(index).getProgress();
        	ViewHolder holder = (ViewHolder) v.getTag();
        	if(holder != null)
        	{
	        	// At 100 the row switches to its ready-to-use look. The status itself is set by
	        	// updateProgress before this call.
	        	if(process == 100)
	        	{
	        		holder.progressView.setVisibility(View.GONE);
	        		holder.icon.setEnabled(true);
	        		holder.price.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.use_stats_bg_down));
		        	holder.priceLayout.setEnabled(true);
		        	holder.price.setEnabled(true);
		        	holder.price.setText(R.string.use);
		        	holder.price.setTextColor(context.getResources().getColor(R.color.use_text_color_down));
	        	}
	        	else
	        	{
	        		// Below 100 the icon and button stay disabled while the bar advances, and the
	        		// label shows download or the price.
	        		holder.progressView.setProgress(process);
	        		holder.progressView.invalidate();
	        		
	        		holder.icon.setEnabled(false);
		        	holder.priceLayout.setEnabled(false);
		        	holder.price.setEnabled(false);
		        	
		        	holder.price.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.use_stats_bg_normal));
		        	if(items.get(index).isFree())
					{
		        		holder.price.setText(R.string.download);
					}
		        	else
		        	{
		        		holder.price.setText("$1.0");
		        	}
		        	
		        	holder.price.setTextColor(context.getResources().getColor(R.color.white));
	        	}
        	}
          
        }
    }

	public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position) 
    {   
    	return position;   
    }

    /**
     * Binds the item at this position using the view holder pattern: a new row is inflated with
     * its child views cached in the tag, while a recycled row reuses them. Every visible property
     * is set in both branches of each check, because a recycled row still shows the state of the
     * item it last held.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    { 
    	final ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.mall_item, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_gallery_title);
            holder.info = (TextView) convertView.findViewById(R.id.tv_item_info);

            holder.price = (TextView) convertView.findViewById(R.id.tv_item_price);
            holder.priceLayout = (RelativeLayout)convertView.findViewById(R.id.priceLayout);
            holder.progressView = (ProcessView)convertView.findViewById(R.id.priceProcess);

            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Statuses 0 and 2 hide the bar, and 1 and 3 show it at the stored percent.
        if(items.get(position).getStatus() == 0 || items.get(position).getStatus() == 2)
		{
        	holder.progressView.setVisibility(View.GONE);
        	convertView.setBackgroundResource(R.drawable.list_selector_normal);
		}
        else
        {
        	holder.progressView.setVisibility(View.VISIBLE);
        	holder.progressView.setColors(context.getResources().getColor(R.color.progress_backgound_color), context.getResources().getColor(R.color.use_text_color_down));
        	holder.progressView.setProgress(items.get(position).getProgress());
        }
        
        holder.icon.setImageResource(items.get(position).getIconRes());
        if(items.get(position).getStatus() == 2)
        {
        	holder.icon.setEnabled(true);
        }
        else
        {
        	holder.icon.setEnabled(false);
        }
        holder.title.setText(items.get(position).getTitle());
        holder.info.setText(items.get(position).getInfo());
        
        // Only status 1 disables the button, so a partly logged item (status 3) can still be
        // tapped to start a download.
        if(items.get(position).getStatus() == 1)
        {
        	holder.priceLayout.setEnabled(false);
        	holder.price.setEnabled(false);
        }
        else
        {
        	holder.priceLayout.setEnabled(true);
        	holder.price.setEnabled(true);
        }
        
        if(items.get(position).getStatus() == 2)
        {
        	holder.price.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.use_stats_bg_down));
        	holder.price.setText(R.string.use);
        	holder.price.setTextColor(context.getResources().getColor(R.color.use_text_color_down));
        }
        else
        {
        	holder.price.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.use_stats_bg_normal));
        	if(items.get(position).isFree())
        	{
        		holder.price.setText(R.string.download);
        	}
        	else
        	{
        		holder.price.setText("$1.0");
        	}
        	// While downloading the label is white; otherwise it uses the normal color.
        	if(items.get(position).getStatus() == 1)
        	{
        		holder.price.setTextColor(context.getResources().getColor(R.color.white));
        	}
        	else
        	{
        		holder.price.setTextColor(context.getResources().getColor(R.color.use_text_color_normal));
        	}
        }
        
        // The listener is replaced on each bind because a recycled row may now stand for a
        // different position. Status is set to 1 only when startDownload reports a start, so a tap
        // without network leaves the row as it was.
        holder.priceLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                    	//判断本地状态
                    	if(getItemState(position) == 2)
                    	{
                    		openFilter(position);
                    	}
                    	else
                    	{
                    		if(startDownload(position))
                    		{
                    			items.get(position).setStatus(1);
                        		notifyDataSetChanged();
                    		}
                    	}
                    }

    			
                });
        // An empty listener still makes the row itself clickable, so a tap outside the price area
        // is taken by the row and does nothing.
        convertView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                    }
                });
        return convertView;
    }
    
    /**
     * Prepares and starts the capture screen for a ready mode. A key that matches none of the five
     * mode keys launches nothing.
     */
    private void openFilter(final int pos)
    {
		String key = items.get(pos).getName();
		//先解压滤镜
		if(ApplicationUtils.isRemoteFilter(key))
		{
			// The archive is extracted first so its files are in place when CaptureActivity
			// starts. For example, key FaceCamera unpacks FaceCamera.zip into a FaceCamera folder
			// in the same directory.
			ZipUtils.unzip(new File(MediaStorage.getCameraFilterPath()+key+".zip"), MediaStorage.getCameraFilterPath()+key+File.separator);
		}
		//解压完毕后
		if(key.equals(panoramaKey))
		{
			// The chosen mode reaches the capture screen through the "capture_mode" preference,
			// not through the intent.
			PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_PANORAMA);
			ActivityHelper.launchActivity(context, CaptureActivity.class);
		}             		
		else if(key.equals(faceKey))
		{
			PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_FACE);
			ActivityHelper.launchActivity(context, CaptureActivity.class);
		}             		
		else if(key.equals(videoRecKey))
		{
			PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_VIDEO);
			ActivityHelper.launchActivity(context, CaptureActivity.class);
		}
		else if(key.equals(decolorKey))
		{
			PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_DECOLOR);
			ActivityHelper.launchActivity(context, CaptureActivity.class);
		}
		else if(key.equals(tiltShiftKey))
		{
			PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_TILTSHIFT);
			ActivityHelper.launchActivity(context, CaptureActivity.class);
		}
    }
    
    /**
     * Derives status and percent from the download log map for this name. For example, entries
     * {30:100, 20:100} give process 50 and total 100, so the percent is 50 and the status 3. A log
     * whose sum equals its total gives status 2 at 100. A sum of 0 or above the total gives 0, and
     * an empty map gives status 0 with progress 0.
     */
    private void refreshItemStatus(FilterItem item)
    {
		int process = 0;
		int totalnum = 0;
		
		Map<Integer, Integer> filtersinfo = FilterDbManager.getInstance().getDownloadProgressByName(item.getName());
		if(filtersinfo.size() > 0)
		{
			for(Map.Entry<Integer, Integer> entry:filtersinfo.entrySet())
			{
				// Keys are added up as progress so far, while the total is taken from whichever
				// entry is read last.
				process += entry.getKey();
				totalnum = entry.getValue();
			}
			
		}
		
		if(totalnum > 0)
		{
			// Float division keeps fractions from truncating to zero: 37 of 50 gives 74.
			int per = (int)(((float)process/totalnum)*100);
			if(process > 0 && process < totalnum)
			{
				item.setStatus(3);
			}
			else if(process > 0 && process == totalnum)
			{
				item.setStatus(2);
			}
			else
			{
				item.setStatus(0);
			}
			item.setProgress(per);
		}
		else
		{
			item.setStatus(0);
			item.setProgress(0);
		}
    }
    
    private int getItemState(int position)
    {
    	return items.get(position).getStatus();
    }
    
    /**
     * Reloads every item from the download logs but does not repaint. The new states appear the
     * next time rows are bound, for example after notifyDataSetChanged.
     */
    public void refreshAllStates()
    {
		for(int i = 0; i < items.size(); i++)
		{
			refreshItemStatus(items.get(i));
		}		
    }
    
    public void setListView(ListView view)
    {
    	listView = view;
    }
    
    /**
     * Returns false only when there is no network, after showing a toast. Otherwise it returns
     * true once a download or the local progress run has been started.
     */
    private boolean startDownload(final int filterindex)
    {
    	if(NetworkUtility.isNetworkAvailable(context))
		{
    		final String key = items.get(filterindex).getName();
    		if(ApplicationUtils.isRemoteFilter(key))
    		{
    			try 
    			{
    				int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;//获取APP版本号
    				// The URL is built as baseUrl, then the app version code, the CPU ABI name and
    				// key.zip, each separated by the file separator. Version 12 would give baseUrl
    				// + "12/<abi>/FaceCamera.zip".
    				String url = FilterDownloader.baseUrl+versionCode+File.separator+CpuInfo.getAbiName()+File.separator+key+".zip";	
    				FilterDownloader.getInstance().download(url, key, new File(MediaStorage.getCameraFilterPath()));
    			}
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				e.printStackTrace();
    			} 	    			
    			return true;
    		}
    		
		    // Modes that need no download still go through progress. A background thread sends 100
		    // messages, one every 50 ms (about 5 s in all), with arg2 as the percent 1 to 100 and
		    // "downname" as the key. What is 1 for steps below 100 and 2 at 100. sendMessage
		    // delivers each one on the handler's own thread.
		    new Thread(new Runnable()
        	{
				public void run() 
				{				
					for(int i = 1; i < 101; i++)
					{
						try 
						{
							Thread.sleep(50);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						Message message = new Message();
						message.what = 1;
						message.arg1 = 0;
						message.arg2 = i;
						if(message.arg2 == 100)
						{
							message.what = 2;
						}
						message.getData().putString("downname", key);
						handler.sendMessage(message);
					}
				} 
        	}).start();
        	
        	// A single complete entry, 100 of 100, is logged at once. From then on,
        	// refreshItemStatus reads this mode as status 2 even while the thread's messages are
        	// still arriving.
        	Map<Integer,Integer> m = new ConcurrentHashMap<Integer,Integer>();
			m.put(1, 100);
			FilterDbManager.getInstance().insertDownloadLogs(key, "", m, 100L, System.currentTimeMillis());
		}
		else
		{
			ToastUtil.showText(context, context.getResources().getString(R.string.nonetworktips), Toast.LENGTH_LONG);
			return false;
		}   
		
		return true;
    }

    /**
     * Finds the first item with this name and ignores unknown names. Progress below 100 marks
     * status 1, and 100 or more marks status 2. Then only that row is repainted, through the
     * ListView that setListView supplied.
     */
    protected void updateProgress(String name, int progress) 
    {
		for(int index = 0; index < items.size(); index++)
		{
			if(items.get(index).getName().equals(name))
			{
				items.get(index).setProgress(progress);
				if(progress < 100)
				{
					items.get(index).setStatus(1);
				}
				else
				{
					items.get(index).setStatus(2);
				}
				refreshItemView(index);
				break;
			}
		}
	}
    
    /**
     * Holds display details fixed at construction, plus status and progress, which the adapter
     * rewrites from database logs, taps and progress updates.
     */
    private class FilterItem
    {
    	private int iconRes;
    	private String name;
    	private String title;
    	private String info;
    	private boolean free;
    	
    	private int status;
    	private int progress;
    	
    	public FilterItem(int iconRes, String name, String title, String info, boolean free)
    	{
    		this.iconRes = iconRes;
    		this.name = name;
    		this.title = title;
    		this.info = info;
    		this.free = free;
    	}
    	
    	public int getProgress()
    	{
    		return progress;
    	}
    	
    	public int getStatus()
    	{
    		return status;
    	}
    	
    	public int getIconRes()
    	{
    		return iconRes;
    	}
    	
    	public String getTitle()
    	{
    		return title;
    	}
    	
    	public String getName()
    	{
    		return name;
    	}
    	
    	public String getInfo()
    	{
    		return info;
    	}
    	
    	public boolean isFree()
    	{
    		return free;
    	}
    	
    	public void setProgress(int process)
    	{
    		progress = process;
    	}
    	
    	public void setStatus(int status)
    	{
    		this.status = status;
    	}
    }

    /**
     * Caches the child views of one row and is stored as that row's tag by getView, so a recycled
     * row skips findViewById.
     */
    static class ViewHolder 
    {
    	ImageView icon;
    	TextView title;
    	TextView info;
    	TextView price;
    	RelativeLayout priceLayout;
    	ProcessView progressView;
    }
}
