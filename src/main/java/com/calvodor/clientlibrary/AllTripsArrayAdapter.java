/*
 * Backs a trip list with one fixed header row for starting a new trip, followed by one row per
 * trip, drawn from cloned copies of the trips held in MemoryCache. getView fills each trip row
 * with the pickup address, a pickup time whose detail depends on how far in the past it is, a
 * status label and a map thumbnail. Thumbnails come from MemoryCache's map cache, or are fetched
 * by an ImageLoader task that then stores them there. ItemsFilter rebuilds the trip list by
 * case-insensitive text matching and swaps it in, and refreshFilter reruns the last query so the
 * list can be rebuilt after the cache changes. Header and row clicks are forwarded to listeners
 * set by the hosting screen.
 */
package com.calvodor.clientlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvodor.clientlibrary.data.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AllTripsArrayAdapter extends BaseAdapter implements Filterable {
    private Context mContext;

    private LayoutInflater mInflater;
    private ItemsFilter filter;
    private CharSequence lastQuery;
    private SharedPreferences mPrefs;

    private View.OnClickListener mOnNewTripButtonClickListener;
    private AdapterView.OnItemClickListener mOnTripItemClickListener;

    /**
     * Trips behind positions 1..n: position p maps to filtered.get(p - 1) because position 0 is
     * the header. Only publishResults replaces this list, and it does so wholesale rather than
     * editing it in place.
     */
    private ArrayList<Trip> filtered;
    private final int msPerDay = 1000 * 60 * 60 * 24;
    private final int msPerYear = msPerDay * 365;

    @Override
    public int getViewTypeCount() {
        return 2; // This class has two view types: Trip header and Trip Item.
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the new-trip header (type 0) and every other position is a trip row (type
        // 1), so the list recycles the two layouts separately.
        return position == 0 ? 0 : 1;
    }

    public AllTripsArrayAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        filtered = new ArrayList<>();
        // Each cached trip is cloned, so later changes to the cached objects do not alter rows
        // until the filter runs again. A null cache leaves only the header row.
        final List<Trip> newTrips = MemoryCache.getTrips();
        if (newTrips != null) {
            for (Trip t : newTrips) {
                filtered.add(t.clone());
            }
        }
    }

    public void setOnNewTripButtonClickListener(View.OnClickListener listener) {
        mOnNewTripButtonClickListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnTripItemClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (position == 0) {
            NewTripViewHolder holder;
            if (vi == null || vi.getTag() == null) {
                vi = mInflater.inflate(R.layout.create_new_trip_listview_item, null);
                holder = new NewTripViewHolder();
                holder.btnStartNewTripHeader = (Button) vi.findViewById(R.id.btnStartNewTripHeader);
                vi.setTag(holder);
            } else {
                holder = (NewTripViewHolder) vi.getTag();
            }

            // Tints the button's right-hand compound drawable (index 2) on every bind. mutate()
            // gives this view its own drawable state, so the tint does not spread to other users
            // of the same drawable resource.
            holder.btnStartNewTripHeader.getCompoundDrawables()[2].mutate().setColorFilter(0xFF0099CC, PorterDuff.Mode.MULTIPLY);
            holder.btnStartNewTripHeader.setOnClickListener(mOnNewTripButtonClickListener);

        } else {
            ViewHolder holder;

            if (vi == null || vi.getTag() == null) {
                vi = mInflater.inflate(R.layout.trip_listview_item, null);
                holder = new ViewHolder();
                holder.ivTripImage = (ImageView) vi.findViewById(R.id.ivTripImage);
                holder.tvTripPickUpLocation = (TextView) vi.findViewById(R.id.tvTripPickUpLocation);
                holder.tvTripDateTime = (TextView) vi.findViewById(R.id.tvTripDateTime);
                holder.tvTripStatus = (TextView) vi.findViewById(R.id.tvTripStatus);
                holder.rlTripItem = (RelativeLayout) vi.findViewById(R.id.rlTripItem);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // getItem maps this position to filtered.get(position - 1).
            final Trip t = getItem(position);
            if (t == null) {
                return null;
            }

            holder.tripId = t.getTripId();
            holder.tvTripPickUpLocation.setText(t.getPickUpAddress());

            // A new listener is attached on every bind and captures this call's position. The
            // AdapterView argument passed on is null, so receivers must not rely on it.
            holder.rlTripItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTripItemClickListener != null) {
                        mOnTripItemClickListener.onItemClick(null, v, position, v.getId());
                    }
                }
            });

            // Chooses how much of the pickup time to show by comparing it with now minus one day
            // and now minus one year. A pickup 5 hours ago, or any future pickup such as one
            // tomorrow, is after "yesterday" and shows the time only. One from 3 months ago takes
            // the middle branch. One from 2 years ago falls to the last branch, which keeps the
            // full date.
            Calendar eventDateTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            Calendar yesterday = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            Calendar lastYear = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

            eventDateTime.setTimeInMillis(t.getRequestedPickUpDateTime());
            yesterday.add(Calendar.DATE, -1);
            lastYear.add(Calendar.YEAR, -1);

            String timeString = "";
            Date dEventDateTime = new Date(t.getRequestedPickUpDateTime());

            if (eventDateTime.after(yesterday)) {
                // Use only time
                timeString = DateFormat.getTimeFormat(mContext).format(dEventDateTime);
            } else if (eventDateTime.after(lastYear)) {
                // Use date and time without the year
                SimpleDateFormat sdfOriginal = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
                if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                    // In 24-hour mode the locale's short pattern has its 12-hour letters
                    // rewritten, h to H (0-23) and K to k (1-24). Otherwise
                    // Utils.stripFieldFromPattern formats the date with the year field removed.
                    sdfOriginal.applyLocalizedPattern(Utils.stripCharactersFromPattern(sdfOriginal.toLocalizedPattern(), new char[]{}).replace('h', 'H').replace('K', 'k'));  // Add codes to be removed
                    timeString = sdfOriginal.format(dEventDateTime);
                } else {
                    timeString = Utils.stripFieldFromPattern(sdfOriginal, dEventDateTime, java.text.DateFormat.Field.YEAR);
                }

            } else {
                // Use Date and Time
                SimpleDateFormat sdfOriginal = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
                if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                    sdfOriginal.applyLocalizedPattern(
                            Utils.stripCharactersFromPattern(sdfOriginal.toLocalizedPattern(), new char[]{})
                                    .replace('h', 'H')
                                    .replace('K', 'k')
                    );// Add codes to be removed
                }
                timeString = sdfOriginal.format(dEventDateTime);
            }

            String format = "%s";
            // The "%s" format passes timeString through unchanged.
            String subText = String.format(Locale.getDefault(), format, timeString);
            holder.tvTripDateTime.setText(subText);
            // Status
            String statusText = "Unknown";
            // Maps numeric status ids to labels: 1, 9 and 10 show In Process; 2 shows Dispatched;
            // 3 and 5 show Cancelled; 6 shows No Cars Available. Any other id, such as 4, keeps
            // "Unknown".
            switch (t.getTripStatusId()) {
                case 1:
                case 9:
                case 10:
                    statusText = "In Process";
                    break;
                case 2:
                    statusText = "Dispatched";
                    break;
                case 3:
                case 5:
                    statusText = "Cancelled";
                    break;
                case 6:
                    statusText = "No Cars Available";
                    break;
                default:
                    /* do nothing */
                    break;
            }

            holder.tvTripStatus.setText(statusText);

            // Begin - Load image
            SoftReference<Bitmap> sb = MemoryCache.getMapCache(t.getTripId());
            Bitmap b = null;
            if (sb != null) {
                b = sb.get();
            }
            if (b == null) {
                new ImageLoader(holder, t).execute();
            } else {
                holder.ivTripImage.setImageBitmap(b);
            }
            // End - Load image

        }
        return vi;
    }

    @Override
    public int getCount() {
        // One more than the trip count, to make room for the header: with 3 trips the list has 4
        // rows, and position 1 shows filtered.get(0).
        return filtered.size() + 1;
    }

    @Override
    public Trip getItem(int position) {
        if (position == 0) {
            return null;
        }

        return filtered.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position);
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so getFilter and refreshFilter always work on one instance.
        if (filter == null) {
            filter = new ItemsFilter();
        }

        return filter;
    }

    public void refreshFilter() {
        // Replays the last query, for example after MemoryCache's trips change. A null lastQuery,
        // meaning no query has run yet, matches every trip.
        getFilter().filter(lastQuery);
    }

    private class ViewHolder {
        public TextView tvTripPickUpLocation;
        public TextView tvTripDateTime;
        public TextView tvTripStatus;
        public ImageView ivTripImage;
        public RelativeLayout rlTripItem;
        public long tripId;
    }

    private class NewTripViewHolder {
        public Button btnStartNewTripHeader;
    }

    private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The holder is held weakly, so a pending download does not keep a discarded row alive.
         * tripId is copied at creation so the task can detect a row that was rebound to another
         * trip in the meantime.
         */
        private final WeakReference<ViewHolder> viewHolder;
        private final long tripId;
        private Trip tripItem;
        private int width;
        private int height;

        public ImageLoader(ViewHolder viewHolder, Trip tripItem) {
            this.viewHolder = new WeakReference<>(viewHolder);
            this.tripId = viewHolder.tripId;
            this.tripItem = tripItem;

            // Clamp width and height to a minimum size.
            final int minSize = (int) Utils.dipToPixels(mContext, 64);
            // Starting size comes from the view's measured dimensions, raised to at least 64 dp.
            // doInBackground measures again before building the request.
            height = viewHolder.ivTripImage.getMeasuredHeight();
            width = viewHolder.ivTripImage.getMeasuredHeight();

            if (width < minSize) width = minSize;
            if (height < minSize) height = minSize;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            final ViewHolder vh = viewHolder.get();
            // The bitmap is applied only if the holder still exists and still shows this trip; a
            // row recycled for another trip keeps its new image. The result is cached under the
            // trip id even when null. getView treats a null entry as a miss and fetches again.
            if (vh != null && this.tripId == vh.tripId) {
                ImageView iv = vh.ivTripImage;
                iv.setImageDrawable(new BitmapDrawable(mContext.getResources(), result));
                MemoryCache.putMapCache(tripId, new SoftReference<>(result));
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final ViewHolder vh = viewHolder.get();
            if (vh != null && vh.ivTripImage != null) {
                final int minSize = (int) Utils.dipToPixels(mContext, 64);
                width = vh.ivTripImage.getMeasuredWidth();
                height = vh.ivTripImage.getMeasuredHeight();

                if (width < minSize) width = minSize;
                if (height < minSize) height = minSize;
            }

            Bitmap b = null;

            // Trips with an external access key and a positive id ask the app server for a
            // rendered map preview. All other trips build a static map request from the trip's
            // coordinates or address text.
            if (tripItem.getExternalAccessKey() != null && tripItem.getTripId() > 0) {
                final HttpClient httpclient = new DefaultHttpClient();
                final HttpPost httppost = new HttpPost(MemoryCache.getGlobalConfig().getBASE_SERVER_URL() + "/mobilerequests.asmx/getTripMapPreview");

                try {

                    // The request body is JSON holding tripId, URL-encoded access keys and the
                    // pixel size. The response body is decoded directly as image bytes, and any of
                    // the caught exceptions leaves b null.
                    final JSONObject jsonData = new JSONObject();
                    jsonData.put("tripId", tripItem.getTripId());
                    if (tripItem.getExternalAccessKey() != null) {
                        jsonData.put("externalAccessKey", URLEncoder.encode(tripItem.getExternalAccessKey(), "utf8"));
                    } else {
                        jsonData.put("externalAccessKey", "");
                    }

                    jsonData.put("customerAccessKey", URLEncoder.encode(MemoryCache.getCustomerAccessKey(mContext), "utf8"));
                    jsonData.put("height", height);
                    jsonData.put("width", width);

                    httppost.setEntity(new StringEntity(jsonData.toString()));
                    httppost.setHeader("Content-type", "application/json; charset=utf-8");

                    final HttpResponse httpResponse = httpclient.execute(httppost);
                    final byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
                    b = BitmapFactory.decodeByteArray(data, 0, data.length);

                } catch (NumberFormatException e) {
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                } catch (JSONException e) {
                }

            } else {

                final StringBuilder sb = new StringBuilder();
                sb.append("http://maps.googleapis.com/maps/api/staticmap?size=");
                sb.append(String.valueOf(width) + "x" + String.valueOf(height));
                sb.append("&markers=color:0x007FFF%7C");

                // A latitude above zero is used as a coordinate pair; a zero or negative latitude
                // falls back to the URL-encoded address, city and state text. The drop-off marker
                // is added only when the trip has such a latitude or a non-empty drop-off address.
                if (tripItem.getPickUpLatitude() > 0) {
                    sb.append(tripItem.getPickUpLatitude() + "," + tripItem.getPickUpLongitude());
                } else {
                    try {
                        sb.append(URLEncoder.encode(tripItem.getPickUpAddress() + ", " + tripItem.getPickUpCity() + ", " + tripItem.getPickUpState(), "utf8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (tripItem.getDropOffLatitude() > 0) {
                    sb.append("&markers=color:0x00FF00%7C");
                    sb.append(tripItem.getDropOffLatitude() + "," + tripItem.getDropOffLongitude());
                } else if(tripItem.getDropOffAddress()!=null && !tripItem.getDropOffAddress().isEmpty()) {
                    try {
                        sb.append("&markers=color:0x00FF00%7C" + URLEncoder.encode(tripItem.getDropOffAddress() + ", " + tripItem.getDropOffCity() + ", " + tripItem.getDropOffState(), "utf8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Any failure while opening or reading the stream is logged and yields null.
                    // decodeStream also returns null for data it cannot decode.
                    InputStream in = new java.net.URL(sb.toString()).openStream();
                    b = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("Error", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }

            }

            return b;
        }
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Stored so refreshFilter can replay it. This method runs on the filter's worker
            // thread, not the UI thread.
            lastQuery = query;
            FilterResults results = new FilterResults();
            ArrayList<Trip> filtered = new ArrayList<>();

            List<Trip> trips = MemoryCache.getTrips();
            if (trips == null) {
                trips = new ArrayList<>();
            }

            if (query == null || query.length() == 0) {
                for (int i = 0; i < trips.size(); i++) {
                    filtered.add(trips.get(i).clone());
                }
            } else {
                // Case-insensitive substring match across seven text fields, skipping null ones:
                // the query "MAIN" matches a pickup address "12 Main St". Matching trips are
                // cloned, just as in the unfiltered path.
                String lowerQuery = query.toString().toLowerCase();

                for (int i = 0; i < trips.size(); i++) {
                    Trip t = trips.get(i);

                    if (
                            (t.getPickUpAddress() != null && t.getPickUpAddress().toLowerCase().contains(lowerQuery)) ||
                                    (t.getPickUpCity() != null && t.getPickUpCity().toLowerCase().contains(lowerQuery)) ||
                                    (t.getPickUpState() != null && t.getPickUpState().toLowerCase().contains(lowerQuery)) ||
                                    (t.getDropOffAddress() != null && t.getDropOffAddress().toLowerCase().contains(lowerQuery)) ||
                                    (t.getDropOffCity() != null && t.getDropOffCity().toLowerCase().contains(lowerQuery)) ||
                                    (t.getDropOffState() != null && t.getDropOffState().toLowerCase().contains(lowerQuery)) ||
                                    (t.getNotes() != null && t.getNotes().toLowerCase().contains(lowerQuery))
                            ) {
                        filtered.add(t.clone());
                    }

                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Runs on the UI thread. Assigning the adapter's field (the list in performFiltering
            // is a local that only shadows it) and then notifying redraws the header plus the new
            // trips.
            filtered = (ArrayList<Trip>) results.values;
            notifyDataSetChanged();
        }

    }

}
