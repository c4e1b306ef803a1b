/*
 * Reads the app's name, version and splash-screen settings once from an XML stream given to the
 * constructor, and otherwise holds reader options that callers change through setters. parseConfig
 * walks the document in a single pass, and only two tags with text and two splash tags with
 * attributes are read. Nothing in the class writes the options back anywhere. The static
 * getDeviceDpi helper is independent of any instance: it fills a two-slot array with the screen's
 * x and y dpi, corrected per device model and checked against the reported density.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig
{
	public static final int WEB_SEARCH_GOOGLE = 0;
	public static final int WEB_SEARCH_YAHOO = 1;
	
	public static final int DPI_X = 0;
	public static final int DPI_Y = 1;

	public static final int BRIGHTNESS_MAX = 128;

	/**
	 * Indexed by the WEB_SEARCH_ constants; each entry holds a %s slot that callers must fill with
	 * the query.
	 */
	private static final String searchUrls[] = {
			"http://www.google.co.jp/m/search?q=%s&ie=UTF-8&oe=UTF-8&hl=ja",
			"http://search.yahoo.co.jp/search?ei=UTF-8&p=%s",
	};
	
	/**
	 * Dpi values keyed by android.os.Build.MODEL; getDeviceDpi uses a match in place of the
	 * metrics for both axes.
	 */
	private static final HashMap<String, Float> modelDpiOverrides = new HashMap<String, Float>();
	static {
		modelDpiOverrides.put("SO-01B", 244.f);
		modelDpiOverrides.put("T-01C", 244.f);
		modelDpiOverrides.put("SH-07C", 215.f);
		modelDpiOverrides.put("N-04C", 244.f);
		modelDpiOverrides.put("IS04", 244.f);
	}
	
	private String applicationName = "";
	private String applicationVersion = "";
	private boolean mcbookSplashEnabled = true;
	private int mcbookSplashColor = Color.WHITE;
	private boolean publisherSplashEnabled = false;
	/**
	 * Field initializers run in order, so this starts as white. parseConfig keeps it equal to the
	 * mcbook color until a publisher color is parsed.
	 */
	private int publisherSplashColor = mcbookSplashColor;
	/**
	 * Set once a valid publisher color has been parsed, so that a later mcbookSplash color no
	 * longer overwrites it, whatever the tag order.
	 */
	private boolean publisherColorExplicit = false;
	
	private boolean directionChangeable = false;
	private boolean rubyChangeable = false;
	private boolean charactorFeedChangeable = false;
	private boolean orientationEnabled = false;
	private boolean backgroundChangeable = false;
	private boolean autoColumnChangeable = false;
	private boolean backgroundPlainEnabled = false;
	private boolean background1Enabled = false;
	private boolean background2Enabled = false;
	private boolean background3Enabled = false;
	private boolean backgroundNegaEnabled = false;
	private boolean backgroundCustomEnabled = false;
	private boolean mihirakiChangeable = false;
	
	/**
	 * Starts at the maximum; setBrightness stores any int without clamping.
	 */
	private int brightness = BRIGHTNESS_MAX;
	private int webSearchEngine = WEB_SEARCH_GOOGLE;
	private boolean sensorEnabled = false;
	/**
	 * Stored and returned as given; nothing in this class interprets the value.
	 */
	private int orientation = 1;
	private boolean instructionEnabled = true;
	

	/**
	 * A null stream leaves every field at its default; otherwise parsing runs here, so all getters
	 * reflect the file from construction on.
	 */
	public AppConfig(InputStream is)
	{
		if (is != null)
		{
			parseConfig(is);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("name=%s, version=%s,"
								+ " splash=(e=%b, c=%x),"
								+ " publisher=(e=%b, c=%x)",
				applicationName, applicationVersion,
				mcbookSplashEnabled, mcbookSplashColor,
				publisherSplashEnabled, publisherSplashColor);
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public String getApplicationVersion()
	{
		return applicationVersion;
	}
	
	public boolean isMCBookSplashEnabled()
	{
		return mcbookSplashEnabled;
	}
	
	public int getMCBookSplashBackgroundColor()
	{
		return mcbookSplashColor;
	}
	
	public boolean isPublisherSplashEnabled()
	{
		return publisherSplashEnabled;
	}
	
	public int getPublisherSplashBackgroundColor()
	{
		return publisherSplashColor;
	}
	
	/**
	 * Falls back to index 0 for an out-of-range engine, so -1 or 5 yields the first URL. It
	 * ignores the stored webSearchEngine field, so callers pass getWebSearch() themselves.
	 */
	public String getSearchURL(int engine)
	{
		if (engine < 0 || engine >= searchUrls.length)
			engine = 0;
		return searchUrls[engine];
	}
	
	public boolean isDirectionChangeable()
	{
		return directionChangeable;
	}
	
	public void setDirectionChangeable(boolean directionChangeable)
	{
		this.directionChangeable = directionChangeable;
	}
	
	public boolean isRubyChangeable()
	{
		return rubyChangeable;
	}
	
	public void setRubyChangeable(boolean rubyChangeable)
	{
		this.rubyChangeable = rubyChangeable;
	}
	
	public boolean isCharactorFeedChangeable()
	{
		return charactorFeedChangeable;
	}
	
	public void setCharactorFeedChangeable(boolean charactorFeedChangeable)
	{
		this.charactorFeedChangeable = charactorFeedChangeable;
	}
	
	public boolean isOrientationEnabled()
	{
		return orientationEnabled;
	}
	
	public void setOrientationEnabled(boolean orientationEnabled)
	{
		this.orientationEnabled = orientationEnabled;
	}
	
	public boolean isBackgroundChangeable()
	{
		return backgroundChangeable;
	}
	
	public void setBackgroundChangeable(boolean backgroundChangeable)
	{
		this.backgroundChangeable = backgroundChangeable;
	}
	
	public boolean isAutoColumnChangeable()
	{
		return autoColumnChangeable;
	}
	
	public void setAutoColumnChangeable(boolean autoColumnChangeable)
	{
		this.autoColumnChangeable = autoColumnChangeable;
	}
	
	public boolean isBackgroundPlainEnabled()
	{
		return backgroundPlainEnabled;
	}
	
	public void setBackgroundPlainEnabled(boolean backgroundPlainEnabled)
	{
		this.backgroundPlainEnabled = backgroundPlainEnabled;
	}
	
	public boolean isBackground1Enabled()
	{
		return background1Enabled;
	}
	
	public void setBackground1Enabled(boolean background1Enabled)
	{
		this.background1Enabled = background1Enabled;
	}
	
	public boolean isBackground2Enabled()
	{
		return background2Enabled;
	}
	
	public void setBackground2Enabled(boolean background2Enabled)
	{
		this.background2Enabled = background2Enabled;
	}
	
	public boolean isBackground3Enabled()
	{
		return background3Enabled;
	}
	
	public void setBackground3Enabled(boolean background3Enabled)
	{
		this.background3Enabled = background3Enabled;
	}
	
	public boolean isBackgroundNegaEnabled()
	{
		return backgroundNegaEnabled;
	}
	
	public void setBackgroundNegaEnabled(boolean backgroundNegaEnabled)
	{
		this.backgroundNegaEnabled = backgroundNegaEnabled;
	}
	
	public boolean isBackgroundCustomEnabled()
	{
		return backgroundCustomEnabled;
	}
	
	public void setBackgroundCustomEnabled(boolean backgroundCustomEnabled)
	{
		this.backgroundCustomEnabled = backgroundCustomEnabled;
	}
	
	public boolean isMihirakiChangeable()
	{
		return mihirakiChangeable;
	}
	
	public void setMihirakiChangeable(boolean mihirakiChangeable)
	{
		this.mihirakiChangeable = mihirakiChangeable;
	}
	
	/**
	 * No range check: values above BRIGHTNESS_MAX or below zero are kept as given.
	 */
	public void setBrightness(int brightness)
	{
		this.brightness = brightness;
	}
	
	public int getBrightness()
	{
		return brightness;
	}
	
	public int getWebSearch()
	{
		return webSearchEngine;
	}
	
	public void setWebSearch(int engine)
	{
		webSearchEngine = engine;
	}
	
	public boolean isSensorEnabled()
	{
		return sensorEnabled;
	}
	
	public void setSensorEnabled(boolean sensorEnabled)
	{
		this.sensorEnabled = sensorEnabled;
	}
	
	public int getOrientation()
	{
		return orientation;
	}
	
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}
	
	public boolean isInstructionEnabled()
	{
		return instructionEnabled;
	}
	
	public void setInstructionEnabled(boolean instructionEnabled)
	{
		this.instructionEnabled = instructionEnabled;
	}
	
	/**
	 * Any XmlPullParserException or IOException ends parsing silently, so fields already read keep
	 * their parsed values and the rest keep their defaults.
	 */
	private void parseConfig(InputStream is)
	{
		try
		{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the document itself.
			xmlPullParser.setInput(is, null);
			for (int eventType = xmlPullParser.next();
					eventType != XmlPullParser.END_DOCUMENT;
					eventType = xmlPullParser.next())
			{
				switch (eventType)
				{
					default:
						break;
					case XmlPullParser.START_TAG:
						final String tagName = xmlPullParser.getName();
						if ("applicationName".equals(tagName))
						{
							// nextText reads the element's text content and moves the parser to
							// its end tag.
							applicationName = xmlPullParser.nextText();
						}
						else if ("applicationVersion".equals(tagName))
						{
							applicationVersion = xmlPullParser.nextText();
						}
						else if ("mcbookSplash".equals(tagName))
						{
							final int attrSize = xmlPullParser.getAttributeCount();
							for (int i=0; i<attrSize; ++i)
							{
								final String name = xmlPullParser.getAttributeName(i);
								if (name.equals("color"))
								{
									try
									{
										// An unparsable color throws IllegalArgumentException,
										// which is caught, so the previous color stays.
										mcbookSplashColor = Color.parseColor(xmlPullParser.getAttributeValue(i));
										// For example, a mcbookSplash color of #000000 also
										// becomes the publisher color, unless a valid
										// publisherSplash color was read earlier.
										if (!publisherColorExplicit)
											publisherSplashColor = mcbookSplashColor;
									}
									catch (IllegalArgumentException e1)
									{
									}
								}
								else if (name.equals("enabled"))
								{
									// Boolean.valueOf is true only for "true", ignoring case;
									// "yes" or "1" give false.
									mcbookSplashEnabled = Boolean.valueOf(xmlPullParser.getAttributeValue(i));
								}
							}
						}
						else if ("publisherSplash".equals(tagName))
						{
							final int attrSize = xmlPullParser.getAttributeCount();
							for (int i=0; i<attrSize; ++i)
							{
								final String name = xmlPullParser.getAttributeName(i);
								if (name.equals("color"))
								{
									try
									{
										publisherSplashColor = Color.parseColor(xmlPullParser.getAttributeValue(i));
										publisherColorExplicit = true;
									}
									catch (IllegalArgumentException e1)
									{
									}
								}
								else if (name.equals("enabled"))
								{
									publisherSplashEnabled = Boolean.valueOf(xmlPullParser.getAttributeValue(i));
								}
							}
						}
						break;
				}
			}
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Throws before touching the context when the array has fewer than two slots.
	 */
	public static void getDeviceDpi(Context context, float[] dpiSize)
	{
		if (dpiSize.length < 2)
			throw new ArrayIndexOutOfBoundsException();
		
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		dpiSize[DPI_X] = metrics.xdpi;
		dpiSize[DPI_Y] = metrics.ydpi;
		final Float dpi = modelDpiOverrides.get(android.os.Build.MODEL);
		if (dpi != null)
		{
			dpiSize[DPI_X] = dpiSize[DPI_Y] = dpi;
		}
		// This model skips the ratio check, so its raw or overridden dpi is kept even when far
		// from densityDpi.
		if (!android.os.Build.MODEL.equals("SC-01C"))
		{
			// The ratio uses only the x value. For example, xdpi 160 against densityDpi 240 gives
			// 0.667, which is within 0.7, so both axes become 240; a ratio strictly between 0.7
			// and 1.3 keeps the measured values.
			final float ratio = dpiSize[DPI_X] / metrics.densityDpi;
			if (ratio <= 0.7 || 1.3 <= ratio)
			{
				dpiSize[DPI_X] = dpiSize[DPI_Y] = metrics.densityDpi;
			}
		}
	}
}
