/*
 * Prepares the game before handing off to the base activity's Init. It copies game.xml out of the
 * APK into external files storage, reads its settings attributes and an is_bought flag from
 * saves.xml into flags, and starts the billing and payment services. It then makes sure the game
 * data is present. If the APK has no version.txt, game.pack is unpacked from the APK on a
 * background thread with a percentage display; this is skipped when an external copy exists and
 * .crc matches the entry's CRC. Otherwise the bundled version number is compared with the external
 * one, and resources are downloaded through ResourceDownloaderActivity. startGame clears thread
 * and calls super.Init, and runs directly, through layout.post after an unpack, or from
 * onActivityResult.
 */
package com.telvinix.AlabamaSmithPompeii;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Welberex.WelberexSubscriber.SubscriberActivity;
import com.telvinix.FileDownload;
import com.telvinix.RateMyAppActivity;
import com.telvinix.ResourceDownloaderActivity;
import com.telvinix.alawarpayment.WelberexPaymentService;
import com.telvinix.flurry.FlurryAgentWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends com.telvinix.sf.MainActivity {

    /**
     * Request code passed to the resource downloader; onActivityResult acts only on results
     * carrying it.
     */
    static final int REQUEST_CODE = 0;
    final String GAME_XML = "game.xml";
    final String SAVES_XML = "saves.xml";
    final String GAME_PACK = "game.pack";

    /**
     * version.txt bundled in the APK marks a download build, and outside the APK it holds the
     * version of the resources already present.
     */
    final String VERSION_FLAG = "version.txt";
    final String RESOURCES_PACK = "resources.pack";
    /**
     * Holds the CRC of the last game.pack unpacked from the APK; deleting it makes the next check
     * unpack again.
     */
    final String CRC_FILE = ".crc";

    /**
     * Lite comes from the demo attribute; Billing comes from android_market, fortumo_billing or
     * free2play; Full is the default when none of these is set.
     */
    enum AppVersion {
        Lite,
        Billing,
        Full
    };

    /**
     * These flags are set only by parseGameXml and only ever switch to true, so they hold their
     * defaults until Init has parsed game.xml.
     */
    private AppVersion appVersion = AppVersion.Full;
    /**
     * Asset name of the bundled version number; it becomes version-hd.txt for free2play builds on
     * HD screens, while the external copy is always checked under VERSION_FLAG.
     */
    private String versionFlag = VERSION_FLAG;
    private boolean truncatedVersion;
    private boolean androidMarket;
    private boolean fortumoBilling;
    private boolean checkWiFi;
    private boolean isBought;
    private boolean fremiumVersion;
    private boolean welberexPayment;
    private boolean kindleFire;

    /**
     * Comes from download_link, or download_link_hd for free2play on HD screens; while it is null,
     * downloadResources only logs.
     */
    private String downloadLink;

    @Override
    protected void onStart()
    {
        // Analytics sessions are skipped for truncated builds and when welberex_payment is set;
        // free2play builds open the session with two extra identifiers.
        if(!truncatedVersion && !welberexPayment) {
            if(fremiumVersion)
                FlurryAgentWrapper.startSession(this, "com.welberex.flurry.AlabamaSmithPompeii", "HOOK_ALABAMA_UNLOCK_LEVEL");
            else
                FlurryAgentWrapper.startSession(this);
        }
        super.onStart();
    }
    @Override
    protected void onStop()
    {
        // Uses the same condition as onStart.
        if(!truncatedVersion && !welberexPayment)
            FlurryAgentWrapper.endSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Billing was started in Init only for android_market builds, so it is stopped under the
        // same flag before the process exits.
        if(androidMarket)
            InAppBilling.self().onStop();
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgentWrapper.onResume();
        WelberexPaymentService.onResume();
    }

    /**
     * Root view that holds the progress widgets and is used to post work onto the UI thread.
     */
    private LinearLayout  layout;
    /**
     * Non-null while game.pack is being unpacked; onKeyDown uses it to decide whether Back cancels
     * the unpack, and startGame clears it.
     */
    private Thread thread;
    @Override
    protected void Init() {
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout,  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // A .loadmain file in external storage skips copying game.xml and pid.txt and all pack
        // checks, so the existing external game.xml is parsed and the game starts at once.
        boolean forceStart = new File(getExternalFilesDir(), ".loadmain").exists();

        // game.xml must be copied before parsing because parseGameXml reads the external copy, and
        // pid.txt can only be copied after parsing has set fortumoBilling.
        try {
            if(!forceStart)
                unpackAssetsFile(GAME_XML);
            parseGameXml();
            if(!forceStart && fortumoBilling)
                unpackAssetsFile("pid.txt");
        } catch (Exception e) {
            // Any copy or parse failure shows an error dialog and stops Init before any service is
            // started.
            onError(e.getMessage());
            return;
        }

        if(androidMarket) {
            InAppBilling.self().onStart();
        }
        if(welberexPayment) {
            // The payment service's callback routes its work through the base class's post.
            WelberexPaymentService.onStart(getApplicationContext(), new WelberexPaymentService.WelberexPaymentCallback() {
                @Override
                public void postToMainThread(Runnable run) {
                    post(run);
                }
            });
        }
        // Without a bundled version.txt, checkGamePackInAssets handles everything, including
        // starting the game. With one, an unbought Billing build first tries the bundled
        // game.pack. If the APK has none, or the build is not an unbought Billing one, the
        // downloaded resources are checked, and the game starts only when they are current.
        if(!forceStart) {
            if(!isDownloadVersion()) {
                checkGamePackInAssets();
                return;
            } else {
                if((appVersion == AppVersion.Billing && !isBought && checkGamePackInAssets()) || !checkFullVersionResources())
                    return;
            }
        }

        startGame();
    }

    /**
     * Clears thread first so that Back no longer cancels anything, then hands over to the base
     * class's Init.
     */
    private void startGame() {
        thread = null;
        super.Init();
    }

    private ProgressBar progressBar;
    private TextView percentsView;
    /**
     * Adds the spinner and percentage label once and reuses them on later calls; unpackProgress
     * shows nothing while percentsView is still null.
     */
    private void createProgressBar() {

        if(progressBar == null) {
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            layout.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            percentsView = new TextView(this, null, android.R.attr.textAppearanceLarge);
            layout.addView(percentsView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Written on the UI thread by onKeyDown and read by the unpack thread between chunks, hence
     * volatile.
     */
    private volatile boolean cancelUnpacking;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret;
    	// Back during an unpack sets the cancel flag, waits for the worker to delete its partial
    	// file and exit, then closes the activity instead of passing the key on.
    	if(keyCode == KeyEvent.KEYCODE_BACK && thread != null)
    	{
    		cancelUnpacking = true;
    		if(thread != null)try {
    			thread.join();
    		} catch (InterruptedException e) {}
    		finish();
    		ret = true;
    	}
    	else
    		ret = super.onKeyDown(keyCode, event);
    	return ret;
    }

    private void onError(final String message)
    {
        // Posted to the layout so it can be called from the unpack thread; cancelling the dialog
        // finishes the activity.
        layout.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message).setTitle("Error").setCancelable(true)
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               finish();
                           }
                       });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    private void downloadResources()
    {
        if(downloadLink == null) {
            Log.e("MainActivity", "Not defined download link in game.xml");
            return;
        }

        // Deleting the external version.txt first makes checkFullVersionResources fail on later
        // starts unless a new copy appears in external storage.
        new File(getExternalFilesDir(), VERSION_FLAG).delete();

        ResourceDownloaderActivity.downloadResources(this, downloadLink, RESOURCES_PACK, VERSION_FLAG, getExternalFilesDir(), checkWiFi, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE) {
            // On success, .crc is removed so a later check of the bundled game.pack unpacks it
            // again; a cancelled download closes the activity, and other codes fall through to the
            // base class.
            if(resultCode == ResourceDownloaderActivity.RESULT_OK) {
                new File(getExternalFilesDir(), CRC_FILE).delete();//force restart
                startGame();
                return;
            } else if(resultCode == ResourceDownloaderActivity.RESULT_CANCELED)
                finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when the APK has no assets/game.pack. Every other outcome returns true,
     * meaning this method has taken over: it either starts the game now, starts the unpack thread
     * that starts it later, or shows an error.
     */
    private boolean checkGamePackInAssets() {

        try {
            final ZipFile apk = new ZipFile(getPackageResourcePath());
            final ZipEntry entry = apk.getEntry("assets/" + GAME_PACK);
            if(entry == null) {
                apk.close();
                return false;
            }

            // The external game.pack is reused only if it exists and .crc holds the APK entry's
            // CRC, so a changed pack in an updated APK is unpacked afresh.
            if(new File(getExternalFilesDir(), GAME_PACK).exists() && checkGamePackCrc(entry.getCrc())) {
                apk.close();
            } else {
                // Both markers are removed before unpacking, so a cancelled or failed unpack
                // leaves no CRC that would make the external state look current.
                new File(getExternalFilesDir(), VERSION_FLAG).delete();
                new File(getExternalFilesDir(), CRC_FILE).delete();
                // The stream and ZIP are handed to the worker, whose finally block closes both
                // whether the unpack succeeds or fails.
                final InputStream in = apk.getInputStream(entry);
                createProgressBar();
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The CRC is written only after the whole pack is copied; read starts
                            // at 0, and the entry's uncompressed size is the base for the
                            // percentage.
                            unpackFile(in, new File(getExternalFilesDir(), GAME_PACK), 0, entry.getSize());
                            updateGamePackCrc(entry.getCrc());
                        } catch (Exception e) {
                            // A cancel from onKeyDown arrives here as an exception; it returns
                            // quietly because the activity is already finishing.
                            if(cancelUnpacking)
                                return;
                            onError(e.getMessage());
                            return;
                        } finally {
                            try {
                                in.close();
                                apk.close();
                            } catch (IOException e) {}
                        }
                        // startGame touches views and the base Init, so it is posted back to the
                        // UI thread.
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                startGame();
                            }
                        });
                    }
                });
                thread.start();
                return true;
            }
        } catch(IOException e) {
            onError(e.getLocalizedMessage());
            return true;
        }

        startGame();
        return true;
    }

    private boolean checkGamePackCrc(long crc)
    {
        return checkFileValue(CRC_FILE, crc);
    }

    /**
     * Copies src into destFile in 4 KB chunks and returns read plus the bytes copied. The
     * percentage is computed in long before narrowing, so large packs don't overflow. Example:
     * with size 8192 and two full reads, progress reports 50 and then 100.
     */
    private long unpackFile(InputStream src, File destFile, long read, long size) throws Exception {

        final OutputStream dest = new FileOutputStream(destFile, false);
        byte[] b = new byte[1024 * 4];

        try {
            int n;
            while( (n = src.read(b)) != -1 ) {
                dest.write(b, 0, n);
                read += n;
                unpackProgress((int)(read * 100 / size));
                if(cancelUnpacking)
                    throw new Exception("unpacking cancelled");
            }
            dest.close();
        } catch (Exception e) {
            dest.close();
            destFile.delete();
            throw e;
        }

        return read;
    }

    private void unpackProgress(final int percents)
    {
        // Runs on the unpack worker, so the label update is posted to the UI thread.
        if(percentsView != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    percentsView.setText(percents + " %");
                }
            });
        }
    }

    /**
     * Returns true only when the bundled version number is readable, equals the external
     * version.txt, and game.pack exists externally. A mismatch starts a download and returns
     * false, so Init waits for onActivityResult.
     */
    private boolean checkFullVersionResources() {
    	
        // Example: a bundled value of 7 against an external version.txt holding 6 fails
        // checkFileValue and calls downloadResources.
        final long version = getAssetsFileValue(versionFlag);
        boolean success = true;

        if(version == -1) {
            onError("File " + versionFlag + " is empty does not exists in assets");
            success = false;
        }
        else if(!checkFileValue(VERSION_FLAG, version) || !new File(getExternalFilesDir(), GAME_PACK).exists()) {
        	downloadResources();
            success = false;
        }

        return success;
    }

    /**
     * True when the APK bundles assets/version.txt, which marks a build whose resources are
     * downloaded; if the APK cannot be opened, the result is false.
     */
    private boolean isDownloadVersion() {
        boolean ret = false;
        try {
            ZipFile apk = new ZipFile(getPackageResourcePath());
            ZipEntry entry = apk.getEntry("assets/" + VERSION_FLAG);
            if(entry != null)
                ret = true;
            else
                ret = false;
            apk.close();
        } catch(IOException e) {}
        return ret;
    }

    /**
     * True only if the external file exists and its first token parses as a long equal to value; a
     * missing file, non-numeric content or a read error all give false.
     */
    private boolean checkFileValue(String fileName, long value) {
        File file = new File(getExternalFilesDir(), fileName);
        boolean result;

        if(!file.exists()) {
            result = false;
        } else {
            result = false;
            try {
                FileInputStream fin = new FileInputStream(file);
                try {
                    Scanner scanner = new Scanner(fin);
                    if(scanner.hasNextLong()) {
                        long read_value = scanner.nextLong();
                        if(value == read_value)
                            result = true;
                        else
                            result = false;
                    }
                    scanner.close();
                } finally {
                    fin.close();
                }
            } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Reads the whole asset as UTF-8 and parses the trimmed text, so "42\n" gives 42; empty text
     * or any exception, such as a missing entry or non-numeric content, leaves -1.
     */
    private long getAssetsFileValue(String fileName) {
        long value = -1;
        try {
            final ZipFile apk = new ZipFile(getPackageResourcePath());
            try {

                final ZipEntry entry = apk.getEntry("assets/" + fileName);
                StringWriter writer = new StringWriter();
                int len;
                char[] buf = new char[256];
                Reader reader = new BufferedReader(new InputStreamReader(apk.getInputStream(entry), "UTF-8"));

                while((len = reader.read(buf, 0, buf.length)) > 0) {
                    writer.write(buf, 0, len);
                }

                String s = writer.toString();
                if(s.length() > 0)
                    value = Long.parseLong(s.trim());
            } finally {
                apk.close();

            }
        } catch(Exception e) {}

        return value;
    }

    /**
     * Copies an APK asset byte for byte to the same name in external storage, replacing any
     * earlier copy; a missing entry shows an error dialog and returns without throwing.
     */
    private void unpackAssetsFile(String name) throws IOException {

    	final ZipFile apk = new ZipFile(getPackageResourcePath());
    	final ZipEntry entry = apk.getEntry("assets/" + name);

    	if(entry == null) {
            onError("apk not contains file '" + name + "'");
            apk.close();
            return;
        }

    	final InputStream in = apk.getInputStream(entry);
    	try {
    		final FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(), name));
    		try {
    			int n;
    			byte[] b = new byte[1024 * 4];
    			while( (n = in.read(b)) != -1)
    				out.write(b, 0, n);
    		} finally {
    			out.close();
    		}
    	} finally {
    		in.close();
    		apk.close();
    	}

    }

    /**
     * A screen counts as HD when its height reaches 600 or its width reaches 1024 pixels, so a
     * 1024x552 display qualifies.
     */
    private boolean isHdDevice() {	
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);		
        return dm.heightPixels >= 600 || dm.widthPixels >= 1024;
    }

    /**
     * Reads only the first root element named settings, and each attribute sets its flag only on
     * the exact value true. Order matters: android_market, fortumo_billing and free2play are
     * checked after demo, so Billing overrides Lite.
     */
    private void parseGameXml() throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new File(getExternalFilesDir(), GAME_XML));

        NodeList rootNodes = doc.getChildNodes();
        for(int i = 0; i < rootNodes.getLength(); i++) {

            Node rootNode = rootNodes.item(i);
            String nodeName = rootNode.getNodeName();
            if(!nodeName.equals("settings"))
                continue;

            NamedNodeMap attrs = rootNode.getAttributes();
            Node attr;

            attr = attrs.getNamedItem("truncated");
            if(attr != null && attr.getNodeValue().equals("true"))
                truncatedVersion = true;

            attr = attrs.getNamedItem("demo");
            if(attr != null && attr.getNodeValue().equals("true"))
                appVersion = AppVersion.Lite;

            attr = attrs.getNamedItem("android_market");
            if(attr != null && attr.getNodeValue().equals("true")) {
                appVersion = AppVersion.Billing;
                androidMarket = true;
            }
            
            attr = attrs.getNamedItem("fortumo_billing");
            if(attr != null && attr.getNodeValue().equals("true")) {
                appVersion = AppVersion.Billing;
                fortumoBilling = true;
            }

            attr = attrs.getNamedItem("check_wifi");
            if(attr != null && attr.getNodeValue().equals("true"))
                checkWiFi = true;
            
            attr = attrs.getNamedItem("kindle_fire");
            if(attr != null && attr.getNodeValue().equals("true")) {
            	kindleFire = true;
            }
            
            attr = attrs.getNamedItem("welberex_payment");
            if(attr != null && attr.getNodeValue().equals("true")) {
                welberexPayment = true;
            }

            attr = attrs.getNamedItem("free2play");
            if(attr != null && attr.getNodeValue().equals("true")) {
                appVersion = AppVersion.Billing;
                fremiumVersion = true;
                if(isHdDevice())
                    versionFlag = "version-hd.txt";
            }

            attr = attrs.getNamedItem("download_link");
            if(attr != null)
            	downloadLink = attr.getNodeValue();
            
            // download_link_hd replaces download_link only for free2play builds on HD screens.
            if(fremiumVersion && isHdDevice()) {
                attr = attrs.getNamedItem("download_link_hd");
                if(attr != null)
                	downloadLink = attr.getNodeValue();
            }
                
            break;
        }
        // saves.xml is looked up in a saves folder under internal storage; if it is absent,
        // isBought stays false.
        final File saves_folder = new File(getFilesDir().getAbsolutePath().concat("/saves"));

        if(new File(saves_folder, SAVES_XML).exists()) {
            doc = builder.parse(new File(saves_folder, SAVES_XML));
        } else {
            return;
        }
        
        rootNodes = doc.getChildNodes();
        // Only the first profile inside Profiles is examined; the method returns after it whether
        // or not is_bought is true.
        for (int i = 0; i < rootNodes.getLength(); i++) {

            Node rootNode = rootNodes.item(i);
            String nodeName = rootNode.getNodeName();
            if (!nodeName.equals("Profiles"))
                continue;

            NodeList childNodes = rootNode.getChildNodes();

            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);
                nodeName = childNode.getNodeName();

                if (nodeName.equals("profile")) {
                    NamedNodeMap attrs = childNode.getAttributes();
                    Node attr;
                    attr = attrs.getNamedItem("is_bought");
                    if (attr != null && attr.getNodeValue().equals("true"))
                        isBought = true;
                    return;
                }
            }
        }
    }

    /**
     * Writes the CRC as decimal text so checkFileValue can read it back with Scanner.nextLong.
     */
    private void updateGamePackCrc(long crc) throws IOException {
    	FileWriter outFile = new FileWriter(new File(getExternalFilesDir(), CRC_FILE));
        PrintWriter out = new PrintWriter(outFile);
        out.print(crc);
        out.close();
    }
    
    /**
     * Uses the market link unless the kindle_fire attribute was set, in which case a web store
     * link is used; self() must be this MainActivity for the cast to work.
     */
    public static void rateMyApp(final String header,
    					  		 final String text,
    					  		 final String cancelText,
    					  		 final String rateText,
    					  		 final String remindText) {
    	post(new Runnable() {
			@Override
			public void run() {
				String rateLink = "market://details?id=" + self().getPackageName();
				if(((MainActivity)self()).kindleFire) {
					rateLink = "http://www.amazon.com/gp/mas/dl/android?p=" + self().getPackageName();
				}
				RateMyAppActivity.rateMyApp(self(), header, text, cancelText, rateText, remindText, rateLink);
			}
		});

    }
    public static void subscribe(final String gameName)
    {
        post(new Runnable() {
            @Override
            public void run() {
                SubscriberActivity.subscribe(self(), gameName);
            }
        });
    }

    /**
     * Launches MainActivity with FLAG_ACTIVITY_CLEAR_TOP and then ends the process.
     */
    public static void restartGame()
    {
        Intent mainIntent = new Intent(self(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        self().startActivity(mainIntent);
        System.exit(0);
    }

    public static int getFileSize(String link) {
    	return FileDownload.getFileSize(link);
    }
}
