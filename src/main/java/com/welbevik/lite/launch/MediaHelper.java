/*
 * Turns playlist text into one JSON shape, {"MediaList":[...]}, in which every entry carries the
 * same seventeen string fields. It also builds ExoPlayer media sources from a URL and provides
 * small Android helpers for starting services, building ad requests and showing an ad-consent
 * dialog. parsePlaylist recognizes M3U text starting with #EXTM3U, XML starting with <?xml, and
 * two JSON layouts keyed by "Kanallar" or "Y"; any other text comes back unchanged. preparePlayer
 * chooses the source type from the URL scheme and extension and prepares the given player. The
 * methods are static and keep no state between calls.
 */
package com.welbevik.lite.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.welbevik.lite.R;
import com.welbevik.lite.adapter.ProviderAdapter;
import com.welbevik.lite.adapter.ProviderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaHelper {



    /**
     * playlist must not be null, since it is trimmed first. Only an OutOfMemoryError is caught at
     * this level, and it yields an empty MediaList.
     */
    public static String parsePlaylist(Context context, String playlist){

        /*
            Çok büyük kanal listeleri hatayla karşılaşılıyor (OutOfMemoryErrors).
         */
        try{
            String newPlaylist;

            // Trimming lets leading whitespace or blank lines come before the #EXTM3U or <?xml
            // prefix.
            playlist = playlist.trim();

            if(playlist.startsWith("#EXTM3U")){
                // Lines are split on "\n" only; a trailing "\r" from CRLF text is removed by the
                // per-line trim below.
                String[] liList =  playlist.split("\n");

                // These values carry over between lines. An #EXTINF line fills name, logo and
                // category, and the next non-comment line emits an entry with them and then clears
                // them.
                String mediaNo = "";
                String mediaName = "";
                String categoryNo = "";
                String categoryName = "";
                String mediaLogo = "";
                String mediaUrl = "";

                String groupRegex = "group-title=\"(.*?)\"";

                Pattern groupPattern =  Pattern.compile(groupRegex);

                Matcher groupMatcher;

                String logoRegex = "tvg-logo=\"(.*?)\"";

                Pattern logoPattern =  Pattern.compile(logoRegex);

                Matcher logoMatcher;


                // Group 1 is greedy, so it runs to the last comma and the name is the text after
                // it. For `#EXTINF:-1 tvg-logo="l.png" group-title="News",Channel One`, group 1 is
                // `-1 tvg-logo="l.png" group-title="News"` and group 2 is `Channel One`.
                String extinfRegex =  "#EXTINF:(.*),(.*?)$";

                Pattern extinfPattern =  Pattern.compile(extinfRegex);

                Matcher extinfMatcher;


                JSONArray jsonArray = new JSONArray();

                for(String li : liList){

                    li = li.trim();

                    if(!li.equals("")){

                        extinfMatcher = extinfPattern.matcher(li);

                        if(extinfMatcher.find()){

                            // group-title and tvg-logo are searched only in the attribute part, so
                            // the same text inside the channel name is ignored.
                            groupMatcher = groupPattern.matcher(extinfMatcher.group(1));
                            logoMatcher = logoPattern.matcher(extinfMatcher.group(1));

                            if(groupMatcher.find()){
                                categoryName = groupMatcher.group(1);

                                // categoryNo is recomputed only for a non-empty group title; an
                                // empty title leaves the earlier value.
                                if(!categoryName.equals("")){
                                    categoryNo = AppUtils.toCode(categoryName);
                                }
                            }
                            else{
                                categoryName = "";
                                categoryNo = "";
                            }

                            if(logoMatcher.find()){
                                mediaLogo = logoMatcher.group(1);
                            }
                            else{
                                mediaLogo = "";
                            }


                            mediaName = extinfMatcher.group(2);
                            mediaNo = AppUtils.toCode(mediaName);


                        }
                        else if(!li.startsWith("#")){
                            try{

                                JSONObject jsonObject = new JSONObject();

                                mediaUrl = li;


                                jsonObject.put("MediaNo", mediaNo);
                                jsonObject.put("MediaName", mediaName);
                                jsonObject.put("CategoryNo", categoryNo);
                                jsonObject.put("CategoryName", categoryName);
                                // Description repeats the group title in this format.
                                jsonObject.put("Description", categoryName);
                                jsonObject.put("MediaLogo", mediaLogo);
                                jsonObject.put("MediaUrl", mediaUrl);
                                jsonObject.put("MediaType", "");
                                // M3U entries get fixed defaults: the default player with
                                // controls, direct opening, and the user agent from a string
                                // resource.
                                jsonObject.put("PlayerType","defaultplayer");
                                jsonObject.put("PlayerControl","true");
                                jsonObject.put("OpenType", "direct");
                                jsonObject.put("PatternText", "");
                                jsonObject.put("StaticText", "");
                                jsonObject.put("LinkIndex", "");
                                jsonObject.put("Headers", "");
                                jsonObject.put("UserAgent", context.getString(R.string.settings_AndroidPhoneUserAgent));
                                jsonObject.put("LastUpdate", "");

                                jsonArray.put(jsonObject);

                                // Clearing here means a URL line without its own #EXTINF before it
                                // produces an entry with empty name, logo and category.
                                categoryName = "";
                                categoryNo = "";
                                mediaUrl = "";
                                mediaLogo = "";
                                mediaName = "";
                                mediaNo = "";

                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                }

                JSONObject newPlayList = new JSONObject();

                try {
                    newPlayList.put("MediaList", jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                newPlaylist = newPlayList.toString();

            }
            else if(playlist.startsWith("<?xml")){
                String mediaNo = "";
                String mediaName = "";
                String mediaLogo = "";
                String mediaUrl = "";

                JSONArray jsonArray = new JSONArray();

                Matcher itemMatcher, titleMatcher, logoMatcher, linkMatcher, urlMatcher;

                String itemRegex = "<item>(.*?)</item>";
                String titleRegex = "<title>(.*?)</title>";
                String logoRegex = "<thumbnail>(.*?)</thumbnail>";
                String linkRegex = "<link>(.*?)</link>";
                String urlRegex = "url=(.*?)$";


                Pattern itemPattern =  Pattern.compile(itemRegex);
                itemMatcher = itemPattern.matcher(playlist);


                while(itemMatcher.find()){
                    String item = itemMatcher.group(1);

                    //title
                    Pattern titlePattern =  Pattern.compile(titleRegex);
                    titleMatcher = titlePattern.matcher(item);
                    if(titleMatcher.find()){
                        mediaName = titleMatcher.group(1);
                        mediaNo = AppUtils.toCode(mediaName);
                    }


                    //logo
                    Pattern logoPattern =  Pattern.compile(logoRegex);
                    logoMatcher = logoPattern.matcher(item);
                    if(logoMatcher.find()){
                        mediaLogo = logoMatcher.group(1);
                    }

                    //url
                    Pattern linkPattern =  Pattern.compile(linkRegex);
                    linkMatcher = linkPattern.matcher(item);
                    if(linkMatcher.find()){
                        String url = linkMatcher.group(1);


                        Pattern urlPattern =  Pattern.compile(urlRegex);
                        urlMatcher = urlPattern.matcher(url);

                        if(urlMatcher.find()){
                            mediaUrl = urlMatcher.group(1);
                        }

                    }


                    try{
                        // Items missing either a title or a URL are skipped.
                        if(!mediaName.equals("") && !mediaUrl.equals("")){
                            JSONObject jsonObject = new JSONObject();


                            jsonObject.put("MediaNo", mediaNo);
                            jsonObject.put("MediaName", mediaName);
                            jsonObject.put("CategoryNo", "");
                            jsonObject.put("CategoryName", "");
                            jsonObject.put("Description", "");
                            jsonObject.put("MediaLogo", mediaLogo);
                            jsonObject.put("MediaUrl", mediaUrl);
                            jsonObject.put("MediaType", "");
                            jsonObject.put("PlayerType","defaultplayer");
                            jsonObject.put("PlayerControl","true");
                            jsonObject.put("OpenType", "direct");
                            jsonObject.put("PatternText", "");
                            jsonObject.put("StaticText", "");
                            jsonObject.put("LinkIndex", "");
                            jsonObject.put("Headers", "");
                            jsonObject.put("UserAgent", context.getString(R.string.settings_AndroidPhoneUserAgent));
                            jsonObject.put("LastUpdate", "");

                            jsonArray.put(jsonObject);

                        }

                        // Cleared after every item so that a missing tag in the next item is not
                        // filled from this one.
                        mediaUrl = "";
                        mediaLogo = "";
                        mediaName = "";
                        mediaNo = "";

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }

                JSONObject newPlayList = new JSONObject();

                try {
                    newPlayList.put("MediaList", jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                newPlaylist = newPlayList.toString();
            }
            else{
                // Unrecognized content is returned unchanged.
                newPlaylist = playlist;

                // If the text is not a JSON object, has neither key, or any entry lacks a required
                // key, the exception is printed and the original text set above is returned.
                try{
                    JSONObject jsonObject = new JSONObject(playlist);

                    if(jsonObject.has("Kanallar")){

                        // getString returns the array's JSON text, which is parsed again.
                        // getString throws on any missing key, so one incomplete channel discards
                        // the whole conversion.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("Kanallar"));
                        JSONArray jsonArray2 = new JSONArray();

                        for(int i=0; i< jsonArray.length(); i++){
                            JSONObject jsonObject_2 = jsonArray.getJSONObject(i);

                            JSONObject jsonObject_3 = new JSONObject();

                            jsonObject_3.put("MediaNo", jsonObject_2.getString("KanalNo"));
                            jsonObject_3.put("MediaName", jsonObject_2.getString("KanalAdi"));
                            jsonObject_3.put("CategoryNo", jsonObject_2.getString("KategoriNo"));
                            jsonObject_3.put("CategoryName", jsonObject_2.getString("KategoriAdi"));
                            jsonObject_3.put("Description", jsonObject_2.getString("Aciklama"));
                            jsonObject_3.put("MediaLogo", jsonObject_2.getString("KanalLogo"));
                            jsonObject_3.put("MediaUrl", jsonObject_2.getString("ServerUrl"));
                            // MediaType is always written empty in every format.
                            jsonObject_3.put("MediaType", "");
                            jsonObject_3.put("PlayerType",jsonObject_2.getString("PlayerType"));
                            jsonObject_3.put("PlayerControl",jsonObject_2.getString("PlayerControl"));
                            jsonObject_3.put("OpenType", jsonObject_2.getString("OpenType"));
                            jsonObject_3.put("PatternText", jsonObject_2.getString("PatternText"));
                            jsonObject_3.put("StaticText", jsonObject_2.getString("StaticText"));
                            jsonObject_3.put("LinkIndex", jsonObject_2.getString("LinkIndex"));
                            jsonObject_3.put("Headers", jsonObject_2.getString("Headers"));
                            jsonObject_3.put("UserAgent", jsonObject_2.getString("UserAgent"));
                            jsonObject_3.put("LastUpdate", jsonObject_2.getString("SonGuncellemeTarihi"));

                            jsonArray2.put(jsonObject_3);
                        }

                        JSONObject newPlayList = new JSONObject();

                        try {
                            newPlayList.put("MediaList", jsonArray2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        newPlaylist = newPlayList.toString();

                    }
                    else if(jsonObject.has("Y")){
                        // This layout is checked only when "Kanallar" is absent. Its single-letter
                        // keys are copied into the same seventeen fields exactly as listed,
                        // Headers coming from "R".
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("Y"));
                        JSONArray jsonArray2 = new JSONArray();

                        for(int i=0; i< jsonArray.length(); i++){
                            JSONObject jsonObject_2 = jsonArray.getJSONObject(i);

                            JSONObject jsonObject_3 = new JSONObject();

                            jsonObject_3.put("MediaNo", jsonObject_2.getString("A"));
                            jsonObject_3.put("MediaName", jsonObject_2.getString("B"));
                            jsonObject_3.put("CategoryNo", jsonObject_2.getString("C"));
                            jsonObject_3.put("CategoryName", jsonObject_2.getString("D"));
                            jsonObject_3.put("Description", jsonObject_2.getString("E"));
                            jsonObject_3.put("MediaLogo", jsonObject_2.getString("F"));
                            jsonObject_3.put("MediaUrl", jsonObject_2.getString("G"));
                            jsonObject_3.put("MediaType", "");
                            jsonObject_3.put("PlayerType",jsonObject_2.getString("H"));
                            jsonObject_3.put("PlayerControl",jsonObject_2.getString("I"));
                            jsonObject_3.put("OpenType", jsonObject_2.getString("J"));
                            jsonObject_3.put("PatternText", jsonObject_2.getString("K"));
                            jsonObject_3.put("StaticText", jsonObject_2.getString("L"));
                            jsonObject_3.put("LinkIndex", jsonObject_2.getString("M"));
                            jsonObject_3.put("Headers", jsonObject_2.getString("R"));
                            jsonObject_3.put("UserAgent", jsonObject_2.getString("N"));
                            jsonObject_3.put("LastUpdate", jsonObject_2.getString("O"));

                            jsonArray2.put(jsonObject_3);
                        }

                        JSONObject newPlayList = new JSONObject();

                        try {
                            newPlayList.put("MediaList", jsonArray2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        newPlaylist = newPlayList.toString();

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            return newPlaylist;
        }
        catch (OutOfMemoryError ex){
            JSONObject newPlayList = new JSONObject();

            try {
                newPlayList.put("MediaList", new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return newPlayList.toString();
        }

    }


    /*
        ExoPlayer initializing by url address.
     */


    public static void preparePlayer(Context context, SimpleExoPlayer player, String mediaUrl, String mediaType, String headers, String userAgent, String autoOpen){

        // An empty or null user agent falls back to ExoPlayer's Util.getUserAgent built from the
        // app name.
        if (userAgent == null || userAgent.equals("")){
            userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        }

        MediaSource mediaSource;

        // Only http and https sources get the custom headers, and only through
        // DefaultHttpDataSourceFactory. Range and User-Agent are excluded in the same way as in
        // HttpHelper.sendRequest.
        if(mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")){


            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

            if(headers != null && !headers.equals("")){
                try{
                    JSONObject headersObject = new JSONObject(headers);
                    for (int i = 0; i < headersObject.length(); i++){

                    	if(!headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headersObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")){
                        	httpDataSourceFactory.getDefaultRequestProperties().set(headersObject.names().getString(i), headersObject.get(headersObject.names().getString(i)).toString());
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }


            if(mediaUrl.contains(".m3u8") || (mediaType !=null && mediaType.equals("m3u8"))) {
                mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
            }
            else if(mediaUrl.contains(".mpd") || (mediaType !=null && mediaType.equals("mpd"))){
                mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(httpDataSourceFactory), httpDataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
            }
            else {
                mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(mediaUrl));

            }

        }
        else if(mediaUrl.startsWith("rtmp")){

            RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();

            mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(Uri.parse(mediaUrl));

        }
        else {
            // Other URIs, such as file or content paths, use DefaultDataSourceFactory. Here
            // mediaType is ignored and only the URL text picks the type.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,userAgent);
            if(mediaUrl.contains(".m3u8")) {

                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
            }
            else if(mediaUrl.contains(".mpd")){
                mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
            }
            else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
            }
        }

        // The player is always prepared. Playback starts here only when autoOpen is exactly
        // "true", and autoOpen must not be null.
        player.prepare(mediaSource);

        if(autoOpen.equals("true")){
            player.setPlayWhenReady(true);
        }
    }

    /**
     * From Android 8.0 (API 26) a service started from the background must go through
     * startForegroundService, and that service must then call startForeground promptly.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Both requests cap ad content at rating "G". Only NON_PERSONALIZED adds npa=1; PERSONALIZED
     * and UNKNOWN statuses send no npa extra.
     */
    public static AdRequest buildAdRequest(Context context) {

        /* Non-personalized consent adds "npa" to the ad request extras. */

        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
        {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            extras.putString("npa", "1");
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    /**
     * Shows a non-cancelable consent dialog. Accept stores PERSONALIZED and Reject stores
     * NON_PERSONALIZED; each then dismisses the dialog and calls callback with an empty Message.
     * Details and Back swap between the consent text and the provider list.
     */
    public static void showConsentForm(final Activity activity, final List<AdProvider> providers, final ConsentInformation consentInformation, final Handler.Callback  callback){

        final List<ProviderItem> providerItems =  new ArrayList<>();
        for (AdProvider provider: providers){
            providerItems.add(new ProviderItem(provider.getId(),provider.getName(),provider.getPrivacyPolicyUrlString()));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(false);
        builder.setView(R.layout.dialog_admob_consentform);
        AlertDialog dialog = builder.create();

        // Views given by layout id exist only after show(), so the lookups follow it. If any of
        // the seven is missing, no listeners are attached.
        dialog.show();


        final LinearLayout consentFormLayout = dialog.findViewById(R.id.adMobConsentForm);
        final RelativeLayout providerLayout = dialog.findViewById(R.id.adMobProviderLayout);
        final ListView providerList = dialog.findViewById(R.id.adProviders);
        final Button acceptButton = dialog.findViewById(R.id.accept);
        final Button backButton = dialog.findViewById(R.id.back);
        final Button rejectButton = dialog.findViewById(R.id.reject);
        final TextView detailsButton = dialog.findViewById(R.id.details);

        if(consentFormLayout != null && providerLayout != null && providerList != null && acceptButton != null && backButton != null && rejectButton != null  && detailsButton != null){

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    // The callback runs synchronously on the click's thread after the status is
                    // saved, so it can read the new status.
                    callback.handleMessage(new Message());
                }
            });

            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    callback.handleMessage(new Message());
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    consentFormLayout.setVisibility(View.VISIBLE);
                    providerLayout.setVisibility(View.GONE);
                }
            });

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    consentFormLayout.setVisibility(View.GONE);
                    providerLayout.setVisibility(View.VISIBLE);
                }
            });


            providerList.setAdapter(new ProviderAdapter(activity,providerItems));

            providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent  = new Intent(Intent.ACTION_VIEW);
                    // position indexes providerItems, the same list the adapter shows, and opens
                    // that provider's privacy-policy URL.
                    intent.setData(Uri.parse(providerItems.get(position).getUrl()));
                    activity.startActivity(intent);
                }
            });
        }

    }
}
