/*
 * Shows the filter packages offered in the mall, each with a remote demo image, title and
 * description, and opens a package's filter screen when it is tapped. Items come either from the
 * local filter database through reloadItems or from a server JSON array through loadPackages,
 * which also rewrites each package's database row. Both paths leave out type 1 packages unless the
 * stored viplevel preference is above 1. Type 1 packages open PersonalFiltersActivity, and all
 * others open DetailFiltersActivity.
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

import app.util.PrefsUtil;

import com.database.FilterDbManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.WSApplication;

public class PackageListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<FilterPackageInfor> items = new ArrayList<FilterPackageInfor>();

    public PackageListAdapter(Context c, Handler handler) {
        super();
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reload items from database
     */
    public int reloadItems() {
        // Returns the number of packages kept after filtering, which equals the new list size. The
        // list is cleared only when the database has at least one package; with none, the old
        // items stay and 0 is returned.
        FilterDbManager mgr = FilterDbManager.getInstance();
        List<FilterPackageInfor> packages = mgr.getMallPackages();
        int count = 0;
        if (packages.size() > 0) {
            items.clear();
            for (FilterPackageInfor p : packages) {
                if (p.getType() == 1) {
                    // viplevel defaults to 1, so when no level is stored, type 1 packages are
                    // skipped and not counted.
                    if (PrefsUtil.getInt("viplevel", 1) > 1) {
                        items.add(p);
                    } else {
                        continue;
                    }
                } else {
                    items.add(p);
                }
            	
                count++;
            }
        }
        return count;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mall_package_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.pack_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.pack_title);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.pack_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WSApplication applic = WSApplication.getInstance();

        // Image loading is handed to the application's mallManager along with the package's
        // picture URL.
        applic.mallManager.displayImage(items.get(position).getPackagePicUrl(), holder.imageView);
        holder.titleView.setText(items.get(position).getPackageTitle());
        holder.descriptionView.setText(items.get(position).getPackageDescript());
        // Both target screens receive the package id, type and filters picture URL; only the type
        // 1 screen also gets the title.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (items.get(position).getType() == 1) {
                    Intent intent = new Intent(context, PersonalFiltersActivity.class);
                    intent.putExtra("packageid", items.get(position).getPackageID());
                    intent.putExtra("type", items.get(position).getType());
                    intent.putExtra("packagefilterspicurl", items.get(position).getPackageFiltersPicUrl());
                    intent.putExtra("packageTitle", items.get(position).getPackageTitle());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, DetailFiltersActivity.class);
                    intent.putExtra("packageid", items.get(position).getPackageID());
                    intent.putExtra("type", items.get(position).getType());
                    intent.putExtra("packagefilterspicurl", items.get(position).getPackageFiltersPicUrl());
                    context.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView descriptionView;
    }

    public void clear() {
        items.clear();
    }

    /**
     * get last item package id
     */
    public int lastPackageId() {
        // Returns -1 when the list is empty, otherwise the id of the last package in list order.
        int count = items.size();
        if (count > 0) {
            return items.get(count - 1).getPackageID();
        } else {
            return -1;
        }
    }

    /**
     * load packages 
     */
    public void loadPackages(JSONArray packageArray, int totalCount) {
        try {
            // The loop reads totalCount entries rather than the array length. Any exception, from
            // a missing key or an index past the array's end, ends the loop silently. Entries
            // handled before the exception stay in the list and in the database.
            for (int i = 0; i < totalCount; i++) {
                JSONObject package_o = packageArray.getJSONObject(i);
                int id = package_o.getInt("id");
                String picUrl = package_o.getString("DemoPic");
                String downloadUrl = package_o.getString("DownloadUrl");
                int type = package_o.getInt("type");
                int version = package_o.getInt("version");
                String title = package_o.getString("title");
                String description = package_o.getString("Descript");
                FilterPackageInfor p = new FilterPackageInfor(id, picUrl,
                        downloadUrl, type, version, title, description);
                
                if (type == 1) {
                    if (PrefsUtil.getInt("viplevel", 1) > 1) {
                        items.add(p);
                    }
                }else {
                    items.add(p);
                }
                // Every package is written to the database, including type 1 packages left out of
                // the list. The detail picture URL and description are read before the row is
                // deleted so that the reinserted row keeps them, with missing values stored as
                // empty strings.
                FilterDbManager mgr = FilterDbManager.getInstance();
                String detailPicUrl = FilterDbManager.getInstance()
                        .getPackageDetailPicUrl(id);
                String detailDescription = FilterDbManager.getInstance()
                        .getPackageDescription(id);
                mgr.deletePackage(id);
                if (detailDescription == null) {
                    detailDescription = "";
                }
                if (detailPicUrl == null) {
                    detailPicUrl = "";
                }
                mgr.insertFilterPackage(id, picUrl, downloadUrl, type, version, title, description, detailPicUrl, detailDescription);
            }
        } catch (Exception e) {

        }
    }
}
