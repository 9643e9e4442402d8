package com.welberex.keychecker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
 * Class contains logic for working with resources.
 * All functions here can be divided into two groups.
 * 	1. Parsers: function handle xml docs and put data on convenient format.
 * 	2. Getters: return different resources, the text ones processed by parser.
 *  
 *  */
class WelberexPaymentParcer {

    /**
     * One reader serves every parse, so parses must not overlap. If construction fails it stays
     * null, and every parse returns null.
     */
    private XMLReader mXMLReader;

    private String ResourcesPath = "welberex_payment_resources/values/";
    private String ResourcesDrawable = "welberex_payment_resources/drawable/";

    private String XML_Country = "country.xml";
    private String XML_UI = "ui_elements.xml";
    private String XML_SMS = "private_text_#CountryReplacement#.xml";
    private String CountryReplacement = "#CountryReplacement#";
    private String XML_Help = "help.xml";
    
    private final String Button = "button.9.png";
	private final String ButtonPressed = "button_pressed.9.png";
	private final String Background = "backgr.jpg";	
	private final String Spinner = "spinner.9.png";	
	private final String SpinnerPressed = "spinner_pressed.9.png";

    public WelberexPaymentParcer() {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;
            sp = spf.newSAXParser();
            mXMLReader = sp.getXMLReader();

        } catch (ParserConfigurationException e) {

            e.printStackTrace();

        } catch (SAXException e) {

            e.printStackTrace();

        }
    }

    /*parse and put into LinkedHashMap xml input*/
    private LinkedHashMap<String, String> parseInputStream(InputStream is) {

        // Null on a missing resource or any parse error. The stream is closed either way.
        LinkedHashMap<String, String> result = null;

        try {
            // A new handler per parse keeps results of different files apart.
            XmlParser xml = new XmlParser();
            mXMLReader.setContentHandler(xml);
            mXMLReader.parse(new InputSource(is));
            result = xml.getContainer();

        } catch (Exception e) {
        } finally {
            close(is);
        }
        return result;
    }

    /**
     * Ignores a null stream and swallows close failures.
     */
    private static void close(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (IOException e) {
        }
    }


    /* Returns collection of countries for GUI. But it contains only countries without SMS text.*/
    public LinkedHashMap<String, String> getAvaiableCountries(){
        // Read from the class path through the class loader. A missing file gives a null stream
        // and a null result.
        InputStream is = getClass().getClassLoader().getResourceAsStream(ResourcesPath + XML_Country);
        return parseInputStream(is);
    }


    /* Background image drawable for app background */
    public BitmapDrawable getBackground() {
    	
    	BitmapDrawable result = null;
        InputStream isb = getClass().getClassLoader().getResourceAsStream(ResourcesDrawable + Background);
        // A missing or undecodable image gives a null bitmap, and the drawable then draws nothing.
        Bitmap bmp = BitmapFactory.decodeStream(isb);
        close(isb);
        result = new BitmapDrawable(bmp);
        return result;
    }
    

	/* Payment button state drawable. We have two different drawables for different payment button state*/
	public StateListDrawable getButtonDrawable() {

		StateListDrawable result = new StateListDrawable();

		// StateListDrawable uses the first state that matches. The empty state set matches
		// everything, so it must be added after the pressed state.
		InputStream isbp = getClass().getClassLoader().getResourceAsStream(ResourcesDrawable + ButtonPressed);    	        			
		result.addState(new int[] {android.R.attr.state_pressed}, Drawable.createFromStream(isbp, ButtonPressed));
		close(isbp);

		InputStream isb = getClass().getClassLoader().getResourceAsStream(ResourcesDrawable + Button);    	        			
		result.addState(new int[] {}, Drawable.createFromStream(isb, Button));
		close(isb);
		return result;
	}

	/* Returns specified for country SMS text as whole and also number and sms template separate fields */
	public LinkedHashMap<String, String> getSMSText(String country){
        String replacement = XML_SMS;
        // For example, country "de" loads private_text_de.xml.
        replacement = replacement.replace(CountryReplacement, country);
        InputStream is = getClass().getClassLoader().getResourceAsStream(ResourcesPath + replacement);

        return parseInputStream(is);
    }

    /*Spinner image drawable. Again we can need different images for different spinner state. Spinner - is the drop down list (combobox). */
	public StateListDrawable getSpinnerImage() {

		StateListDrawable result = new StateListDrawable();

		InputStream isbp = getClass().getClassLoader().getResourceAsStream(ResourcesDrawable + SpinnerPressed);    	        			
		result.addState(new int[] {android.R.attr.state_pressed}, Drawable.createFromStream(isbp, SpinnerPressed));
		close(isbp);

		InputStream isb = getClass().getClassLoader().getResourceAsStream(ResourcesDrawable + Spinner);    	        			
		result.addState(new int[] {}, Drawable.createFromStream(isb, Spinner));
		close(isb);
		return result;
	}


    /* Return all main UI elements (text fields) for creating application main view */
    public LinkedHashMap<String, String> getUIElements(){
        LinkedHashMap<String, String> result = null;
        InputStream is = getClass().getClassLoader().getResourceAsStream(ResourcesPath + XML_UI);
        result = parseInputStream(is);
        return  result;
    }
    
    /* Return all main UI elements (text fields) for creating application help view */
    public LinkedHashMap<String, String> getUIElementsForHelp(){
    	LinkedHashMap<String, String> result = null;
    	InputStream is = getClass().getClassLoader().getResourceAsStream(ResourcesPath + XML_Help);
    	result = parseInputStream(is);
    	return  result;
    }
}
