/*
 * Builds a two-tab settings panel for the reader: a display tab and an operation tab, each with a
 * root list and sub-pages that are created only when first opened. Each control reads the current
 * SheetParams from the ISheetController, changes one field and passes it back through update();
 * the web-search choice goes to AppConfig instead. Only one page per tab is meant to be visible at
 * a time, and the same visibility checks drive back-key handling, re-tapping a tab and
 * showRootView(). The font-download page keeps three rows per downloadable font, one per state,
 * and shows the row that matches the font's status. Those rows are found again by font number for
 * progress updates.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.mcbook.AppConfig;
import jp.co.dalvozo.mcbook.MainActivity;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Extends TabHost and is its own click listener for the rows on the root pages and the font page.
 * It keeps direct references to every page so that visibility can be switched by hand.
 */
public class ConfigView extends TabHost implements View.OnClickListener {

    private Context context = null;
    private TabHost tabHost;
    /**
     * Static, so it survives across instances: a newly built panel opens on the tab that was
     * selected last. It is written only when a tab is tapped or when showFontDownloadView() runs.
     */
    private static int currentTabIndex = 0;

    /**
     * Container for every display-tab page (root, character, font, font download and background).
     * The display tab is bound to this frame through its id 1.
     */
    private FrameLayout contentFrame = null;

    /*---- 表示 ----*/
    private View displayView = null;

    /*---- 表示 > 文字サイズ ----*/
    private View charView = null;

    /*---- 表示 > フォント ----*/
    private View fontView = null;
    /**
     * Stays null until the download page is first needed, either from the button on the font page
     * or from showFontDownloadView().
     */
    private View fontDownloadView = null;

    /*---- 表示 > 背景 ----*/
    private View backgroundView = null;

    /*---- 操作 ----*/
    private FrameLayout operationFrame = null;
    /**
     * Root page of the operation tab. Its sub-pages are added to operationFrame beside it.
     */
    private View operationView = null;

    /*---- 操作 > ページめくり効果 ----*/
    private View pageEffectView = null;

    /*---- 操作 > ウェブ検索 ----*/
    private View searchView = null;

    /*---- 操作 > 奥付 ----*/
    private View colophonView = null;
    /**
     * Text for the colophon page. It is copied into the page only when that page is first
     * inflated, so it must be set before the page is first opened.
     */
    private String colophonText = null;

    /**
     * Fonts that can be downloaded. When this is non-null at build time, the font page shows its
     * download row and the download page gets one set of rows per entry.
     */
    private ArrayList<MainActivity.DownloadFontInfo> downloadFonts = null;

    AppConfig appConfig = null;
    ISheetController sheetController = null;
    private ViewerInfo viewerInfo = null;

    /**
     * Called when the tap-area row is clicked. This panel has no tap-area page of its own.
     */
    private OnClickListener tapAreaListener = null;

    /**
     * Builds the tab host, the root page of each tab and the tab indicators. Sub-pages are left
     * for onClick to create on demand.
     */
    public ConfigView( Context context, AppConfig appConfig, ISheetController sheetController, ViewerInfo viewerInfo, OnClickListener tapAreaListener )
    {
        super( context, null );

        this.context = context;

        this.appConfig = appConfig;
        this.sheetController = sheetController;
        this.viewerInfo = viewerInfo;

        this.tapAreaListener = tapAreaListener;

        // Paints the panel with the platform dialog frame, so it looks like a floating dialog over
        // the reader.
        setBackgroundResource(android.R.drawable.dialog_frame);

    	// Because this view is given as the root, inflate attaches the layout to it and returns
    	// this same view. tabHost therefore refers to the panel itself.
    	this.tabHost = (TabHost)inflate( this.context, R.layout.mor_index_list_tab, this );

        // setup() looks up the tabs and tabcontent children of the host. The id is set to the
        // framework tabhost id before it is called.
        this.tabHost.setId( android.R.id.tabhost );
        this.tabHost.setup();

        // Each tab's frame is added into this framework content frame, and setContent(int) later
        // finds it there by id.
        FrameLayout tabContent = (FrameLayout)this.tabHost.findViewById( android.R.id.tabcontent );

    	this.contentFrame = new FrameLayout( this.context );
        // The id 1 must match the setContent(1) call below, which is how the display tab finds
        // this frame.
        this.contentFrame.setId( 1 );

        /*---- 表示 ----*/
        this.displayView = inflate( this.context, R.layout.mor_config_display, null );

        this.displayView.findViewById(R.id.mor_config_direction_vertical).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_direction_horizontal).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_disable_mihiraki).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_autocolumn).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_ruby).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_font).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_char).setOnClickListener( this );
        this.displayView.findViewById(R.id.mor_config_background).setOnClickListener( this );

        // Rows that AppConfig marks as not changeable are removed from the layout entirely (GONE),
        // not just disabled.
        if ( !this.appConfig.isDirectionChangeable() ) {
            this.displayView.findViewById(R.id.mor_config_direction_layout).setVisibility( View.GONE );
        }
        if ( !this.appConfig.isRubyChangeable() ) {
            this.displayView.findViewById(R.id.mor_config_ruby_layout).setVisibility( View.GONE );
        }
        if ( !this.appConfig.isAutoColumnChangeable() ) {
            this.displayView.findViewById(R.id.mor_config_autocolumn_layout).setVisibility( View.GONE );
        }
        if ( !this.appConfig.isMihirakiChangeable() ) {
            this.displayView.findViewById(R.id.mor_config_disable_mihiraki_layout).setVisibility( View.GONE );
        }
        if ( !this.appConfig.isBackgroundChangeable() ) {
            this.displayView.findViewById(R.id.mor_config_background_layout).setVisibility( View.GONE );
        }

        // The root page fills the whole frame. Sub-pages are later added as siblings and hidden,
        // so only one of them shows at a time.
        this.contentFrame.addView( this.displayView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );

        if( this.contentFrame != null )
        {
        	tabContent.addView( this.contentFrame, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );

            TabSpec tabSpec = this.tabHost.newTabSpec( "display" );
            tabSpec.setIndicator( this.context.getResources().getString( R.string.mor_config_display ), null );
            // Binds the "display" tab to the frame with id 1 created above.
            tabSpec.setContent( 1 );
            this.tabHost.addTab( tabSpec );
        }

        /*---- 操作 ----*/
        this.operationFrame = new FrameLayout( this.context );
        // The id 2 must match setContent(2) below.
        this.operationFrame.setId( 2 );

        this.operationView = inflate( this.context, R.layout.mor_config_operation, null );

        this.operationView.findViewById(R.id.mor_config_pageeffect).setOnClickListener( this );
        this.operationView.findViewById(R.id.mor_config_taparea).setOnClickListener( this );
        this.operationView.findViewById(R.id.mor_config_search).setOnClickListener( this );
        this.operationView.findViewById(R.id.mor_config_colophon).setOnClickListener( this );

        this.operationFrame.addView( this.operationView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );

        if( this.operationFrame != null )
        {
        	tabContent.addView( this.operationFrame, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );

            TabSpec tabSpec = this.tabHost.newTabSpec( "operation" );
            tabSpec.setIndicator( this.context.getResources().getString( R.string.mor_config_operation ), null );
            tabSpec.setContent( 2 );
            this.tabHost.addTab( tabSpec );
        }

    	// Adjusts each tab indicator after the tabs are added, because the indicator views exist
    	// only after addTab.
    	TabWidget tabWidget = this.tabHost.getTabWidget();
    	int tabCount = tabWidget.getTabCount();
        for( int i = 0; i < tabCount; i++ )
        {
        	View view = tabWidget.getChildTabViewAt( i );
        	if( view != null )
        	{
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        		// Sets the indicator height to 64 scaled by SheetPainter.applyScale, in place of
        		// the default indicator height.
        		layoutParams.height = SheetPainter.applyScale( 64 );
        		view.setLayoutParams( layoutParams );
        	}
        	View title = view.findViewById( android.R.id.title );
        	if( title != null )
        	{
        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)title.getLayoutParams();

        		// 位置指定をALIGN_PARENT_BOTTOMからCENTERに変更する
        		lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0 );
        		// Removing the bottom rule first (a value of 0 clears it) and then adding centring
        		// leaves the label centred vertically and horizontally.
        		lp.addRule( RelativeLayout.CENTER_IN_PARENT );

        		title.setLayoutParams( lp );
        	}

        	// A final copy of the loop index, so that each click listener remembers its own tab.
        	final int tabIndex = i;

        	// Replaces the indicator's default click handling, so this code must call
        	// setCurrentTab itself.
        	view.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick( View v )
				{
			       	// Tapping the tab that is already selected pops whichever sub-page is visible
			       	// back to that tab's root page. The first visible page in this order wins. The
			       	// slide goes right (left = false), the same as going back.
			       	if( tabIndex == currentTabIndex )
			    	{
			       		if( charView != null && charView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( charView, displayView, false );
			       		}
			       		else if( fontView != null && fontView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( fontView, displayView, false );
			       		}
			       		else if( fontDownloadView != null && fontDownloadView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( fontDownloadView, displayView, false );
			       		}
			       		else if( backgroundView != null && backgroundView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( backgroundView, displayView, false );
			       		}
			       		else if( pageEffectView != null && pageEffectView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( pageEffectView, operationView, false );
			       		}
			       		else if( searchView != null && searchView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( searchView, operationView, false );
			       		}
			       		else if( colophonView != null && colophonView.getVisibility() == View.VISIBLE )
			       		{
			       			switchView( colophonView, operationView, false );
			       		}
			    	}

			    	// Runs on every tap. When the tab actually changes, the listener below also
			    	// resets both tabs to their root pages.
			    	tabHost.setCurrentTab( tabIndex );

		       		currentTabIndex = tabIndex;
				}
        	} );
        }

        // Restores the tab remembered in the static index before the change listener is set, so
        // the restore does not trigger showRootView().
        this.tabHost.setCurrentTab( currentTabIndex );
        // On any tab change, both tabs are reset to their root pages, so switching tabs never
        // lands on a sub-page left open earlier.
        this.tabHost.setOnTabChangedListener( new OnTabChangeListener() {

			@Override
			public void onTabChanged( String tabId )
			{
				showRootView();
			}

        } );
    }

    /**
     * Shows the root page of each tab and hides every sub-page that has been created. Pages still
     * null are skipped.
     */
    public void showRootView() {
   		if( displayView != null )
   		{
   			displayView.setVisibility( View.VISIBLE );
   		}
   		if( charView != null )
   		{
   			charView.setVisibility( View.GONE );
   		}
   		if( fontView != null )
   		{
   			fontView.setVisibility( View.GONE );
   		}
   		if( fontDownloadView != null )
   		{
   			fontDownloadView.setVisibility( View.GONE );
   		}
   		if( backgroundView != null )
   		{
   			backgroundView.setVisibility( View.GONE );
   		}
   		if( operationView != null )
   		{
   			operationView.setVisibility( View.VISIBLE );
   		}
   		if( pageEffectView != null )
   		{
   			pageEffectView.setVisibility( View.GONE );
   		}
   		if( searchView != null )
   		{
   			searchView.setVisibility( View.GONE );
   		}
   		if( colophonView != null )
   		{
   			colophonView.setVisibility( View.GONE );
   		}
    }

    /**
     * Jumps straight to the font-download page on the display tab, for example from outside the
     * panel. It creates the font page and the download page if needed and refreshes the download
     * rows first.
     */
    public void showFontDownloadView() {
        tabHost.setCurrentTab( 0 );
        currentTabIndex = 0;
        if( fontView == null )
        {
            createDisplayFontView();
        }
		if( fontDownloadView == null )
		{
		    createFontDownloadView();
		}
		// Refreshes the rows so they match the current status of each font in downloadFonts before
		// the page is shown.
		updateFontDownloadValue();

   		// Unlike switchView, this does not animate. It hides every display page except the
   		// download page.
   		if( displayView != null )
   		{
   			displayView.setVisibility( View.GONE );
   		}
   		if( charView != null )
   		{
   			charView.setVisibility( View.GONE );
   		}
   		if( fontView != null )
   		{
   			fontView.setVisibility( View.GONE );
   		}
   		if( fontDownloadView != null )
   		{
   			fontDownloadView.setVisibility( View.VISIBLE );
   		}
   		if( backgroundView != null )
   		{
   			backgroundView.setVisibility( View.GONE );
   		}
   		// Puts the operation tab back on its root page, so switching tabs later does not reveal a
   		// stale sub-page.
   		if( operationView != null )
   		{
   			operationView.setVisibility( View.VISIBLE );
   		}
   		if( pageEffectView != null )
   		{
   			pageEffectView.setVisibility( View.GONE );
   		}
   		if( searchView != null )
   		{
   			searchView.setVisibility( View.GONE );
   		}
   		if( colophonView != null )
   		{
   			colophonView.setVisibility( View.GONE );
   		}
    }

    /**
     * Copies the controller's current settings into the controls. Pages that have not been created
     * yet are skipped inside the update helpers.
     */
    public void updateValues()
    {
    	// Posting runs the refresh later on the UI thread's message queue, so it can be called
    	// from any thread. The params are read when the task runs, not when it is posted.
    	post( new Runnable() {
			@Override
			public void run()
			{
		    	SheetParams params = sheetController.getParams();

				// Any direction value other than 1 checks the horizontal button.
				if( params.getDirection() == 1 )	// 0:横、1:縦
				{
					((RadioGroup)displayView.findViewById( R.id.mor_config_direction_radio )).check( R.id.mor_config_direction_vertical );
				}
				else
				{
					((RadioGroup)displayView.findViewById( R.id.mor_config_direction_radio )).check( R.id.mor_config_direction_horizontal );
				}
		        ((CheckedTextView)displayView.findViewById( R.id.mor_config_disable_mihiraki )).setChecked( params.getDisableMihiraki() == 1 );
		        ((CheckedTextView)displayView.findViewById( R.id.mor_config_autocolumn )).setChecked( params.getAutoColumn() == 1 );
		        ((CheckedTextView)displayView.findViewById( R.id.mor_config_ruby )).setChecked( params.getRuby() == 1 );

		        updateFontKanjiValue( params.getKanjiFont() );
		        updateFontKanaValue( params.getKanaFont() );
		        updateBackgroundValue( params.getBackground(), params.isNega() );

		        updatePageEffectValue( params.getPageEffect() );
		        updateSearchValue( appConfig.getWebSearch() );
			}
		} );
    }

    /**
     * Stores the colophon text and reveals the colophon row on the operation root page, so the row
     * only appears once text has been given.
     */
    public void setColophonText( String value )
    {
        this.colophonText = value;
        // Reveals the row even when the value is null. In that case the colophon page opens with
        // its layout's own text.
        if( operationFrame != null ) operationFrame.findViewById( R.id.mor_config_colophon_layout ).setVisibility( View.VISIBLE );
    }

    /**
     * Stores the list without copying it. It affects the font and download pages only when they
     * are built or refreshed after this call.
     */
    public void setDownloadFontInfo( ArrayList<MainActivity.DownloadFontInfo> downloadFonts ) {
        this.downloadFonts = downloadFonts;
    }

    /**
     * Hides from and shows to at once, then slides both for 200 ms across the panel's width. With
     * left = true it moves forward (from leaves to the left, to enters from the right). With left
     * = false it moves back the other way.
     */
    private void switchView( View from, View to, boolean left )
    {
    	from.setVisibility( View.GONE );
    	to.setVisibility( View.VISIBLE );
        if( left )
        {
        	// Uses the panel's own width, so on a panel 600 px wide the outgoing page moves from 0
        	// to -600 while the incoming one moves from 600 to 0.
        	TranslateAnimation animation0 = new TranslateAnimation( 0.0f, -this.getWidth(), 0.0f, 0.0f );
        	animation0.setDuration( 200 );
        	from.startAnimation( animation0 );
        	TranslateAnimation animation1 = new TranslateAnimation( this.getWidth(), 0.0f, 0.0f, 0.0f );
        	animation1.setDuration( 200 );
        	to.startAnimation( animation1 );
        }
        else
        {
        	TranslateAnimation animation0 = new TranslateAnimation( 0.0f, this.getWidth(), 0.0f, 0.0f );
        	animation0.setDuration( 200 );
        	from.startAnimation( animation0 );
        	TranslateAnimation animation1 = new TranslateAnimation( -this.getWidth(), 0.0f, 0.0f, 0.0f );
        	animation1.setDuration( 200 );
        	to.startAnimation( animation1 );
        }
    }

    /**
     * Handles the back key inside the panel. It returns true when a sub-page was closed and false
     * when both tabs are already on their root pages, so the caller can close the panel instead.
     */
    public boolean onBackKey()
	{
		boolean result = true;

   		// Only the first visible sub-page found in this order is closed, one level per key press.
   		if( charView != null && charView.getVisibility() == View.VISIBLE )
   		{
   			switchView( charView, displayView, false );
   		}
   		else if( fontView != null && fontView.getVisibility() == View.VISIBLE )
   		{
   			switchView( fontView, displayView, false );
   		}
   		else if( fontDownloadView != null && fontDownloadView.getVisibility() == View.VISIBLE )
   		{
   			// Back from the download page returns to the font page, one level up. A re-tap of the
   			// tab instead goes straight to the display root.
   			switchView( fontDownloadView, fontView, false );
   		}
   		else if( backgroundView != null && backgroundView.getVisibility() == View.VISIBLE )
   		{
   			switchView( backgroundView, displayView, false );
   		}
   		else if( pageEffectView != null && pageEffectView.getVisibility() == View.VISIBLE )
   		{
   			switchView( pageEffectView, operationView, false );
   		}
   		else if( searchView != null && searchView.getVisibility() == View.VISIBLE )
   		{
   			switchView( searchView, operationView, false );
   		}
   		else if( colophonView != null && colophonView.getVisibility() == View.VISIBLE )
   		{
   			switchView( colophonView, operationView, false );
   		}
		else
		{
			// Nothing to close, so the key is left to the caller.
			result = false;
		}

		return result;
	}

	/**
	 * Consumes every touch that reaches the panel, so touches on its empty areas are not passed to
	 * views behind it.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		return true;
	}

    /**
     * Handles clicks from the root rows, the check rows and the font-download button. Each branch
     * either writes one setting back through the controller or opens a sub-page, creating it on
     * first use.
     */
    @Override
	public void onClick( View v )
	{
    	int id = v.getId();
		// Direction is stored as 1 for vertical and 0 for horizontal. The radio buttons themselves
		// carry the click, not the radio group.
		if( id == R.id.mor_config_direction_vertical )
		{
	    	SheetParams params = this.sheetController.getParams();
	    	params.setDirection( 1 );
	    	this.sheetController.update( params );
		}
		else if( id == R.id.mor_config_direction_horizontal )
		{
	    	SheetParams params = this.sheetController.getParams();
	    	params.setDirection( 0 );
	    	this.sheetController.update( params );
		}
		else if( id == R.id.mor_config_disable_mihiraki )
		{
	        ((CheckedTextView)v).toggle();
	        // The state is read after toggle(), so the stored value is the new state: an unchecked
	        // row becomes checked and stores 1.
	        boolean checked = ((CheckedTextView)v).isChecked();
	        SheetParams params = this.sheetController.getParams();
	        params.setDisableMihiraki( checked ? 1 : 0 );
	        this.sheetController.update( params );
		}
		else if( id == R.id.mor_config_autocolumn )
		{
	        ((CheckedTextView)v).toggle();
	        boolean checked = ((CheckedTextView)v).isChecked();
	        SheetParams params = this.sheetController.getParams();
	        params.setAutoColumn( checked ? 1 : 0 );
	        this.sheetController.update( params );
		}
        else if( id == R.id.mor_config_ruby )
		{
	        ((CheckedTextView)v).toggle();
	        boolean checked = ((CheckedTextView)v).isChecked();
	        SheetParams params = this.sheetController.getParams();
	        params.setRuby( checked ? 1 : 0 );
	        this.sheetController.update( params );
		}
        else if( id == R.id.mor_config_font )
        {
        	// The font page is built once and then reused. Its current selections are refreshed
        	// from the controller before it slides in.
        	if( fontView == null )
        	{
                createDisplayFontView();
        	}

            // The params are read again for each value, so both calls reflect the controller's
            // current state.
            updateFontKanjiValue( this.sheetController.getParams().getKanjiFont() );
            updateFontKanaValue( this.sheetController.getParams().getKanaFont() );
            switchView( displayView, fontView, true );
        }
        else if( id == R.id.mor_config_font_download )
        {
    		// Reached from the button on the font page, so the slide goes from the font page, not
    		// from the display root.
    		if( fontDownloadView == null )
    		{
    		    createFontDownloadView();
    		}
    		updateFontDownloadValue();
            // createFontDownloadView adds the page to contentFrame beside the font page, which is
            // what lets this switch work.
            switchView( fontView, fontDownloadView, true );
        }
        else if( id == R.id.mor_config_char )
        {
        	if( charView == null )
        	{
        		// The character page is created on the first click. Its three sliders map progress
        		// to stored values by fixed offsets that must match saveCharSettingsTask and the
        		// update helpers.
        		charView = inflate( this.context, R.layout.mor_config_display_char, null );
        		charView.setVisibility( View.GONE );
    			((SeekBar)charView.findViewById( R.id.mor_config_char_size_seekbar )).setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

    				@Override
    				public void onStopTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onStartTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    				{
						// Only user drags are handled. Programmatic setProgress calls from the
						// update helpers have fromUser false, so they do not feed back into a
						// save.
						if( fromUser )
						{
							// Progress p maps to size (p + 8) * 10. For example, progress 4 gives
							// 120, which the preview shows as 12.0 pt.
							updateCharSizeValue( ( progress + 8 ) * 10 );
		    				// Cancelling the pending task and posting it again makes a quick
		    				// series of drags produce a single save, 100 ms after the last change.
		    				removeCallbacks( saveCharSettingsTask );
		    				postDelayed( saveCharSettingsTask, 100 );
						}
    				}
    			} );
    			((SeekBar)charView.findViewById( R.id.mor_config_char_linefeed_seekbar )).setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

    				@Override
    				public void onStopTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onStartTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    				{
						if( fromUser )
						{
							// Progress p maps to line feed p + 15, so progress 5 stores 20 and the
							// label shows "2.0字".
							updateCharLinefeedValue( progress + 15 );
		    				removeCallbacks( saveCharSettingsTask );
		    				postDelayed( saveCharSettingsTask, 100 );
						}
    				}
    			} );
    			((SeekBar)charView.findViewById( R.id.mor_config_char_pitch_seekbar )).setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

    				@Override
    				public void onStopTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onStartTrackingTouch( SeekBar seekBar )
    				{
    				}

    				@Override
    				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    				{
						if( fromUser )
						{
	    					// Progress p maps to pitch p + 10, so progress 0 stores 10 and the
	    					// label shows "1.0字".
	    					updateCharPitchValue( progress + 10 );
		    				removeCallbacks( saveCharSettingsTask );
		    				postDelayed( saveCharSettingsTask, 100 );
						}
    				}
    			} );
        		// The page is kept hidden until switchView reveals it, so adding it to the frame
        		// does not cover the root page.
        		charView.setVisibility( View.GONE );
        		this.contentFrame.addView( charView );
        	}

        	// Sets the sliders from the stored values before showing the page. These setProgress
        	// calls are not user changes, so no save is posted.
        	SheetParams param = this.sheetController.getParams();
            updateCharSizeValue( param.getCharactorSize() );
            updateCharLinefeedValue( param.getLineFeed() );
            updateCharPitchValue( param.getCharactorFeed() );
            switchView( displayView, charView, true );
        }
        else if( id == R.id.mor_config_background )
        {
        	if( backgroundView == null )
        	{
        		backgroundView = inflate( this.context, R.layout.mor_config_display_background, null );
    			((RadioGroup)backgroundView.findViewById( R.id.mor_config_background_radio )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

    				@Override
    				public void onCheckedChanged( RadioGroup group, int checkedId )
    				{
    					// Maps the checked radio id to a stored background number: plain is 0, the
    					// three built-in images are 1, 2 and 3, custom is 5, and the nega choice
    					// stores 0 with the nega flag set. Any other id stores 0.
    					int background = 1;
    					boolean nega = false;

    					SheetParams params = sheetController.getParams();

    					// The listener also fires when updateBackgroundValue checks a button, so
    					// it writes the same value back to the controller.
    					if( checkedId == R.id.mor_config_background_none )
    					{
    						background = 0;
    					}
    					else if( checkedId == R.id.mor_config_background_1 )
    					{
    						background = 1;
    					}
    					else if( checkedId == R.id.mor_config_background_2 )
    					{
    						background = 2;
    					}
    					else if( checkedId == R.id.mor_config_background_3 )
    					{
    						background = 3;
    					}
    					else if( checkedId == R.id.mor_config_background_custom )
    					{
    						background = 5;
    					}
    					else if( checkedId == R.id.mor_config_background_nega )
    					{
    						// Nega is kept as a separate flag, with the background number reset to
    						// 0.
    						background = 0;
    						nega = true;
    					}
    					else
    					{
    						background = 0;
    					}
    					params.setBackground( background );
    					params.setNega( nega );
                        sheetController.update( params );
                        updateBackgroundValue( background, nega );
    				}

    			} );
                // Choices that AppConfig disables are hidden together with their divider lines.
                if ( !this.appConfig.isBackgroundPlainEnabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_none).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_none_divider).setVisibility( View.GONE );
                }
                // Enabled image choices are numbered one after another, skipping disabled ones. If
                // only backgrounds 2 and 3 are enabled, they are labelled with 1 and 2 through the
                // format string.
                int bgNumber = 1;
                if ( !this.appConfig.isBackground1Enabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_1).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_1_divider).setVisibility( View.GONE );
                } else {
                    ((RadioButton)backgroundView.findViewById(R.id.mor_config_background_1)).setText( String.format( getResources().getString( R.string.mor_config_background_format ), bgNumber++ ) );
                }
                if ( !this.appConfig.isBackground2Enabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_2).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_2_divider).setVisibility( View.GONE );
                } else {
                    ((RadioButton)backgroundView.findViewById(R.id.mor_config_background_2)).setText( String.format( getResources().getString( R.string.mor_config_background_format ), bgNumber++ ) );
                }
                if ( !this.appConfig.isBackground3Enabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_3).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_3_divider).setVisibility( View.GONE );
                } else {
                    ((RadioButton)backgroundView.findViewById(R.id.mor_config_background_3)).setText( String.format( getResources().getString( R.string.mor_config_background_format ), bgNumber++ ) );
                }
                if ( !this.appConfig.isBackgroundCustomEnabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_custom).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_custom_divider).setVisibility( View.GONE );
                } else {
                    ((RadioButton)backgroundView.findViewById(R.id.mor_config_background_custom)).setText( String.format( getResources().getString( R.string.mor_config_background_format ), bgNumber++ ) );
                }
                if ( !this.appConfig.isBackgroundNegaEnabled() ) {
                    backgroundView.findViewById(R.id.mor_config_background_nega).setVisibility( View.GONE );
                    backgroundView.findViewById(R.id.mor_config_background_nega_divider).setVisibility( View.GONE );
                }
        		// Adds the page hidden, as for the other sub-pages, before switchView shows it.
        		backgroundView.setVisibility( View.GONE );
        		this.contentFrame.addView( backgroundView );
        	}

        	// Checks the radio button that matches the stored background before the page slides
        	// in.
        	updateBackgroundValue( this.sheetController.getParams().getBackground(), this.sheetController.getParams().isNega() );
        	switchView( displayView, backgroundView, true );
        }
        else if( id == R.id.mor_config_pageeffect )
        {
        	// The page-effect page is added to operationFrame, so it lives on the operation tab.
        	if( this.pageEffectView == null )
        	{
        		this.pageEffectView = inflate( this.context, R.layout.mor_config_operation_pageeffect, null );
    			((RadioGroup)this.pageEffectView.findViewById( R.id.mor_config_pageeffect_radio )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

    				@Override
    				public void onCheckedChanged( RadioGroup group, int checkedId )
    				{
    					int pageEffect = 0;

    					SheetParams params = sheetController.getParams();

    					if( checkedId == R.id.mor_config_pageeffect_none )
    					{
    						pageEffect = 0;
    					}
    					else if( checkedId == R.id.mor_config_pageeffect_slide )
    					{
    						pageEffect = 1;
    					}
    					else if( checkedId == R.id.mor_config_pageeffect_fade )
    					{
    						pageEffect = 2;
    					}
    					else if( checkedId == R.id.mor_config_pageeffect_curl )
    					{
    						pageEffect = 3;
    					}
    					// Stored effects are 0 none, 1 slide, 2 fade and 3 curl. An unknown
    					// checked id keeps the value 0.
    					params.setPageEffect( pageEffect );
                        sheetController.update( params );
                        updatePageEffectValue( pageEffect );
    				}

    			} );
    			this.pageEffectView.setVisibility( View.GONE );
        		this.operationFrame.addView( pageEffectView );
        	}

        	updatePageEffectValue( this.sheetController.getParams().getPageEffect() );
        	switchView( this.operationView, this.pageEffectView, true );
        }
        else if( id == R.id.mor_config_taparea )
        {
        	// The tap-area row only forwards the click. With no listener set, the click does
        	// nothing.
        	if( this.tapAreaListener != null )
        	{
        		this.tapAreaListener.onClick( v );
        	}
        }
        else if( id == R.id.mor_config_search )
        {
        	if( this.searchView == null )
        	{
        		this.searchView = inflate( this.context, R.layout.mor_config_operation_search, null );
    			((RadioGroup)this.searchView.findViewById( R.id.mor_config_search_radio )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

    				@Override
    				public void onCheckedChanged( RadioGroup group, int checkedId )
    				{
    					// The search choice is 0 or 1 and is saved to AppConfig, not to
    					// SheetParams. Any other checked id stores 0.
    					int webSearch = 0;

    					if( checkedId == R.id.mor_config_search_google )
    					{
    						webSearch = 0;
    					}
    					else if( checkedId == R.id.mor_config_search_yahoo )
    					{
    						webSearch = 1;
    					}

                        appConfig.setWebSearch( webSearch );

                        updateSearchValue( webSearch );
    				}

    			} );
    			this.searchView.setVisibility( View.GONE );
        		this.operationFrame.addView( this.searchView );
        	}

            updateSearchValue( this.appConfig.getWebSearch() );
            switchView( operationView, searchView, true );
        }
        else if( id == R.id.mor_config_colophon )
        {
        	// The colophon page is built once. Text set later through setColophonText does not
        	// reach a page that already exists.
        	if( colophonView == null )
        	{
        		colophonView = inflate( context, R.layout.mor_config_operation_colophon, null );
        		if( colophonText != null )
        		{
        			((TextView)colophonView.findViewById( R.id.mor_config_colophon_text )).setText( colophonText );
        		}
        		colophonView.setVisibility( View.GONE );
        		operationFrame.addView( colophonView );
        	}

        	switchView( operationView, colophonView, true );
        }
	}

    /**
     * Builds the font page on first call and then, on every call, rebuilds its radio buttons from
     * viewerInfo. Each button's view id is the font number, so a checked id is the font number
     * itself.
     */
    public void createDisplayFontView() {
        if( this.fontView == null )
        {
            this.fontView = inflate( this.context, R.layout.mor_config_display_font, null );
            ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
    
                @Override
                public void onCheckedChanged( RadioGroup group, int checkedId )
                {
                    // clearCheck() during the rebuild reports a checked id of -1, and this guard
                    // ignores it so no empty font is stored.
                    if( checkedId >= 0 )
                    {
                        SheetParams params = sheetController.getParams();
                        params.setKanjiFont( checkedId );
                        // A kanji choice also sets the roman font to the same number, so the two
                        // always change together from this page.
                        params.setRomanFont( checkedId );
                        sheetController.update( params );
                        updateFontKanjiValue( checkedId );
                    }
                }
    
            } );
            ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged( RadioGroup group, int checkedId )
                {
                    // The same -1 guard as for kanji. The kana "same" button has id 0, so 0 is a
                    // valid choice.
                    if (checkedId >= 0)
                    {
                        SheetParams params = sheetController.getParams();
                        params.setKanaFont( checkedId );
                        sheetController.update( params );
                        updateFontKanaValue( checkedId );
                    }
                }

            } );
            // The download button is handled in onClick through the R.id.mor_config_font_download
            // branch.
            this.fontView.findViewById( R.id.mor_config_font_download ).setOnClickListener( this );
            this.fontView.setVisibility( View.GONE );
            this.contentFrame.addView( this.fontView );
        }

        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).clearCheck();
        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).removeAllViews();
        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).clearCheck();
        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).removeAllViews();

        // Row height comes from the theme's listPreferredItemHeight, converted to pixels with the
        // display metrics.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int px = (int) typedValue.getDimension( metrics );

        // 文字用同じを追加
        RadioButton same = new RadioButton( getContext() );
        // The "same" button is added first in the kana group, ahead of the font entries.
        same.setId( 0 ); // ID 0 は「同じ」を表す
        same.setText( R.string.mor_config_font_kana_same );
        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).addView( same, new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, px ) );

        View divider = inflate( getContext(), R.layout.mor_config_divider, null );
        ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).addView( divider, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );

        // Counts how many fonts of each type were added, so an empty section can be hidden below.
        int count0 = 0;
        int count1 = 0;
        int count = this.viewerInfo.getFontCount();
        for( int i = 0; i < count; i++ )
        {
            ViewerInfo.ViewerFontInfo info = this.viewerInfo.getFontInfo( i );
            // Type 0 fonts fill the kanji group and type 1 fonts fill the kana group. Other types
            // are skipped.
            if( info.getFontType() == 0 )
            {
                RadioButton button = new RadioButton( getContext() );
                // Two fonts with the same number would produce two buttons with the same id in a
                // group.
                button.setId( info.getFontNo() );
                button.setText( info.getFontLabel() );
                ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).addView( button, LayoutParams.FILL_PARENT, px );
                divider = inflate( getContext(), R.layout.mor_config_divider, null );
                ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).addView( divider, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                count0++;
            }
            else if( info.getFontType() == 1 )
            {
                RadioButton button = new RadioButton( getContext() );
                button.setId( info.getFontNo() );
                button.setText( info.getFontLabel() );
                ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).addView( button, LayoutParams.FILL_PARENT, px );
                divider = inflate( getContext(), R.layout.mor_config_divider, null );
                ((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).addView( divider, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                count1++;
            }
        }
        // With no fonts of a type, the whole section is hidden rather than left empty.
        if( count0 <= 0 )
        {
            this.fontView.findViewById( R.id.mor_config_font_kanji ).setVisibility( View.GONE );
        }
        if( count1 <= 0 )
        {
            this.fontView.findViewById( R.id.mor_config_font_kana ).setVisibility( View.GONE );
        }

        // The download row appears only when a download list was given before this call.
        if ( this.downloadFonts != null ) {
            this.fontView.findViewById( R.id.mor_config_font_download_layout ).setVisibility( View.VISIBLE );
        }
    }

    /**
     * Builds the download page with three rows per font, one for downloaded, one for downloading
     * and one for not downloaded, each in its own list. It records them in downloadItemHolders
     * under the font number.
     */
    private void createFontDownloadView() {
        this.fontDownloadView = inflate( this.context, R.layout.mor_config_display_font_download, null );

        if ( this.downloadFonts != null ) {
            int size = this.downloadFonts.size();
            for ( int i = 0; i < size; i++ ) {
                MainActivity.DownloadFontInfo info = this.downloadFonts.get( i );

                // Groups the three rows of one font, so updateFontDownloadValue can show exactly
                // one of them.
                DownloadItemHolder holder = new DownloadItemHolder();

                LinearLayout layout = (LinearLayout) inflate( getContext(), R.layout.mor_config_display_font_download_done_item, null );
                // Types 2 and 3 get the bold icon and every other type gets the normal one. The
                // same rule is repeated for each of the three rows.
                if ( info.getType() == 2 || info.getType() == 3 ) {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_bold );
                } else {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_normal );
                }
                ((TextView) layout.findViewById( R.id.mor_font_item_name )).setText( info.getDisplayName() );
                ((TextView) layout.findViewById( R.id.mor_font_item_size )).setText( String.format( getResources().getString( R.string.mor_config_font_download_size_unzip_format ), ( (float) info.getEstimatedUnzippedSizeInByte() ) / 1024 / 1024 ) );
                // The font number rides on the button's tag, so one listener class can report
                // which font was tapped.
                layout.findViewById( R.id.mor_font_item_delete ).setTag( Integer.valueOf( info.getFontNumber() ) );
                layout.findViewById( R.id.mor_font_item_delete ).setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // The listener is checked when the button is tapped, so it may be set
                        // after the page is built.
                        if ( downloadFontListener != null ) {
                            downloadFontListener.onClickDelete( (Integer) v.getTag() );
                        }
                    }
                } );
                ((LinearLayout) this.fontDownloadView.findViewById( R.id.mor_config_font_download_done_layout )).addView( layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                holder.setDoneItemView( layout );

                // The in-progress row also holds the percentage text, progress bar and cancel
                // button that updateDownloadFontProgress changes.
                layout = (LinearLayout) inflate( getContext(), R.layout.mor_config_display_font_download_during_item, null );
                if ( info.getType() == 2 || info.getType() == 3 ) {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_bold );
                } else {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_normal );
                }
                ((TextView) layout.findViewById( R.id.mor_font_item_name )).setText( info.getDisplayName() );
                ((TextView) layout.findViewById( R.id.mor_font_item_size )).setText( String.format( getResources().getString( R.string.mor_config_font_download_size_zip_format ), ( (float) info.getEstimatedUnzippedSizeInByte() ) / 1024 / 1024 ) );
                layout.findViewById( R.id.mor_font_item_cancel ).setTag( Integer.valueOf( info.getFontNumber() ) );
                layout.findViewById( R.id.mor_font_item_cancel ).setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        if ( downloadFontListener != null ) {
                            downloadFontListener.onClickCancel( (Integer) v.getTag() );
                        }
                    }
                } );
                ((LinearLayout) this.fontDownloadView.findViewById( R.id.mor_config_font_download_during_layout )).addView( layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                holder.setDuringItemView( layout );

                // The not-downloaded row carries the download button.
                layout = (LinearLayout) inflate( getContext(), R.layout.mor_config_display_font_download_not_item, null );
                if ( info.getType() == 2 || info.getType() == 3 ) {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_bold );
                } else {
                    ((ImageView) layout.findViewById( R.id.mor_font_item_icon )).setImageResource( R.drawable.mor_font_normal );
                }
                ((TextView) layout.findViewById( R.id.mor_font_item_name )).setText( info.getDisplayName() );
                ((TextView) layout.findViewById( R.id.mor_font_item_size )).setText( String.format( getResources().getString( R.string.mor_config_font_download_size_zip_format ), ( (float) info.getEstimatedUnzippedSizeInByte() ) / 1024 / 1024 ) );
                layout.findViewById( R.id.mor_font_item_download ).setTag( Integer.valueOf( info.getFontNumber() ) );
                layout.findViewById( R.id.mor_font_item_download ).setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        if ( downloadFontListener != null ) {
                            downloadFontListener.onClickDownload( (Integer) v.getTag() );
                        }
                    }
                } );
                ((LinearLayout) this.fontDownloadView.findViewById( R.id.mor_config_font_download_not_layout )).addView( layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                holder.setNotItemView( layout );

                // A repeated font number replaces the earlier holder, so only the last set of rows
                // for that number is updated later.
                this.downloadItemHolders.put( Integer.valueOf( info.getFontNumber() ), holder );
            }
            this.fontDownloadView.setVisibility( View.GONE );
        }
        // Added to contentFrame in every case, so the page can be switched to even when
        // downloadFonts is null.
        this.contentFrame.addView( this.fontDownloadView );
    }

    /**
     * Shows, for each font, only the row that matches its status, and shows a placeholder in each
     * list that ends up with no rows.
     */
    public void updateFontDownloadValue() {
        if ( this.fontDownloadView == null ) {
            createFontDownloadView();
        }

        // Always true after the create call above. The block runs on the freshly built page as
        // well.
        if ( this.fontDownloadView != null ) {
            boolean doneExists = false;
            boolean duringExists = false;
            boolean notExists = false;

            if ( this.downloadFonts != null ) {
                int size = this.downloadFonts.size();
                for ( int i = 0; i < size; i++ ) {
                    MainActivity.DownloadFontInfo info = this.downloadFonts.get( i );

                    DownloadItemHolder holder = this.downloadItemHolders.get( Integer.valueOf( info.getFontNumber() ) );

                    boolean done = false;
                    boolean during = false;
                    boolean not = false;
                    // Status 0 means not downloaded, 1 means downloading and 2 means downloaded.
                    // Any other value hides all three rows and counts toward no list.
                    switch( info.getStatus() ) {
                        case 0:
                            not = true;
                            notExists = true;
                            break;
                        case 1:
                            during = true;
                            duringExists = true;
                            break;
                        case 2:
                            done = true;
                            doneExists = true;
                            break;
                    }

                    // A font added to downloadFonts after the page was built has no holder, so
                    // only the list counts change for it.
                    if ( holder != null ) {
                        holder.getDoneItemView().setVisibility( done ? View.VISIBLE : View.GONE );
                        holder.getDuringItemView().setVisibility( during ? View.VISIBLE : View.GONE );
                        holder.getNotItemView().setVisibility( not ? View.VISIBLE : View.GONE );

                        // Applied only while the button is still enabled, so the label and
                        // disabled state are set once and later refreshes skip it.
                        if ( info.isDeleteWithFinish() ) {
                            // 終了時に削除されるフォントは削除ボタンを無効化する
                            Button button = (Button) holder.getDoneItemView().findViewById( R.id.mor_font_item_delete );
                            if ( button != null && button.isEnabled() ) {
                                button.setText( R.string.mor_config_font_download_delete_with_finish );
                                button.setEnabled( false );
                            }
                        }
                    }
                }
            }
            // Each list's placeholder shows exactly when no font in the list has that status.
            this.fontDownloadView.findViewById( R.id.mor_config_font_download_done_noitem_layout ).setVisibility( doneExists ? View.GONE : View.VISIBLE );
            this.fontDownloadView.findViewById( R.id.mor_config_font_download_during_noitem_layout ).setVisibility( duringExists ? View.GONE : View.VISIBLE );
            this.fontDownloadView.findViewById( R.id.mor_config_font_download_not_noitem_layout ).setVisibility( notExists ? View.GONE : View.VISIBLE );
        }
    }

    /**
     * Updates the in-progress row of one font. An unknown font number is ignored.
     */
    public void updateDownloadFontProgress( int fontNo, boolean unzipping, int percentage ) {
        DownloadItemHolder holder = this.downloadItemHolders.get( Integer.valueOf( fontNo ) );
        if ( holder != null ) {
            // While unzipping, the bar is indeterminate and cancel is disabled. While downloading,
            // the bar shows the percentage (0 to 100 on a default bar) and cancel is enabled
            // again.
            if ( unzipping ) {
                ((TextView) holder.getDuringItemView().findViewById( R.id.mor_font_item_percentage )).setText( String.format( getResources().getString( R.string.mor_config_font_download_unzip_percentage_format ), percentage ) );
                ((ProgressBar) holder.getDuringItemView().findViewById( R.id.mor_font_item_progress )).setIndeterminate( true );
                holder.getDuringItemView().findViewById( R.id.mor_font_item_cancel ).setEnabled( false );
            } else {
                ((TextView) holder.getDuringItemView().findViewById( R.id.mor_font_item_percentage )).setText( String.format( getResources().getString( R.string.mor_config_font_download_download_percentage_format ), percentage ) );
                ((ProgressBar) holder.getDuringItemView().findViewById( R.id.mor_font_item_progress )).setIndeterminate( false );
                ((ProgressBar) holder.getDuringItemView().findViewById( R.id.mor_font_item_progress )).setProgress( percentage );
                holder.getDuringItemView().findViewById( R.id.mor_font_item_cancel ).setEnabled( true );
            }
        }
    }

    /**
     * Receives download, delete and cancel taps from the download page. It may stay null, in which
     * case those taps do nothing.
     */
    private OnDownloadFontListener downloadFontListener = null;
    public void setOnDownloadFontListener( OnDownloadFontListener l ) {
        this.downloadFontListener = l;
    }

    /**
     * Shows the kanji font's label on the display root and checks the matching button on the font
     * page. Each part is skipped when its page is not built.
     */
    public void updateFontKanjiValue( int fontNo )
    {
    	if( this.displayView != null )
    	{
    		TextView valueTextView = (TextView)this.displayView.findViewById( R.id.mor_config_font_value );
        	// An unknown font number leaves the label empty.
        	String fontLabel = "";
        	int count = this.viewerInfo.getFontCount();

        	// Looks the number up among all fonts, whatever their type, and stops at the first
        	// match.
        	for (int i = 0; i < count; i++){
            	ViewerInfo.ViewerFontInfo info = this.viewerInfo.getFontInfo(i);
        		if (info != null){
        			if (info.getFontNo() == fontNo){
        		    	fontLabel = info.getFontLabel();
        		    	break;
        			}
        		}
        	}
        	valueTextView.setText( fontLabel );
    	}
    	if( this.fontView != null )
    	{
    	    // After this, check() gets 0 or more, never -1.
    	    if (fontNo < 0){
    	        fontNo = 0;	// 選択解除なし。
    	    }
    		((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kanji_radio )).check( fontNo );
    	}
    }

    /**
     * Checks the kana button whose id equals the font number. A number of 0 selects the "same"
     * button.
     */
    public void updateFontKanaValue( int fontNo )
    {
    	if( this.fontView != null )
    	{
            if (fontNo < 0){
                fontNo = 0; // 選択解除なし。
            }
    		((RadioGroup)this.fontView.findViewById( R.id.mor_config_font_kana_radio )).check( fontNo );
    	}
    }

    /**
     * Shows a preview at size / 10 points and sets the slider to size / 10 - 8, the inverse of the
     * mapping in the slider listener. For example, 120 gives 12.0 pt and progress 4.
     */
    public void updateCharSizeValue( int size )
    {
    	if( this.charView != null )
    	{
            ((TextView)this.charView.findViewById( R.id.mor_config_char_size_value )).setTextSize( TypedValue.COMPLEX_UNIT_PT, size / 10.0f );
    		((SeekBar)this.charView.findViewById( R.id.mor_config_char_size_seekbar )).setProgress( size / 10 - 8 );
    	}
    }

    /**
     * The label shows linefeed / 10 with one decimal and the slider gets linefeed - 15. For
     * example, 25 shows "2.5字" at progress 10.
     */
    public void updateCharLinefeedValue( int linefeed )
    {
    	if( this.charView != null )
    	{
    		((TextView)this.charView.findViewById( R.id.mor_config_char_linefeed_value )).setText( String.format( "%.1f字", linefeed / 10.0f ) );
    		((SeekBar)this.charView.findViewById( R.id.mor_config_char_linefeed_seekbar )).setProgress( linefeed - 15 );
    	}
    }

    /**
     * The label shows pitch / 10 with one decimal and the slider gets pitch - 10. For example, 12
     * shows "1.2字" at progress 2.
     */
    public void updateCharPitchValue( int pitch )
    {
    	if( this.charView != null )
    	{
    		((TextView)this.charView.findViewById( R.id.mor_config_char_pitch_value )).setText( String.format( "%.1f字", pitch / 10.0f ) );
    		((SeekBar)this.charView.findViewById( R.id.mor_config_char_pitch_seekbar )).setProgress( pitch - 10 );
    	}
    }

    /**
     * Updates the background preview on the display root and the checked choice on the background
     * page. Nega takes priority over the background number in both.
     */
    public void updateBackgroundValue( int background, boolean nega )
    {
    	int resourceID = 0;

    	if( this.displayView != null )
    	{
    		TextView valueTextView = (TextView)this.displayView.findViewById( R.id.mor_config_background_value_text );
    		ImageView valueImageView = (ImageView)this.displayView.findViewById( R.id.mor_config_background_value_image );

    		// Nega is shown as text only, with the image hidden.
    		if( nega )
    		{
    			valueTextView.setText( R.string.mor_config_background_nega );
    			valueTextView.setVisibility( View.VISIBLE );
    			valueImageView.setVisibility( View.GONE );
    		}
    		else
    		{
    			// The image view's current size guides how far the drawable is scaled down when
    			// decoded. Before layout this size may still be 0.
    			int imageWidth = valueImageView.getWidth();
    			int imageHeight = valueImageView.getHeight();

    			Bitmap backgroundBitmap = null;
	    		switch( background )
	    		{
				case 1:
					valueTextView.setText( "" );
		    		resourceID = R.drawable.mor_mcbvbg1;
	                backgroundBitmap = SheetPainter.decodeSampledResource( getResources(), resourceID, imageWidth, imageHeight );
					break;
				case 2:
					valueTextView.setText( "" );
		    		resourceID = R.drawable.mor_mcbvbg2;
	                backgroundBitmap = SheetPainter.decodeSampledResource( getResources(), resourceID, imageWidth, imageHeight );
					break;
				case 3:
					valueTextView.setText( "" );
		    		resourceID = R.drawable.mor_mcbvbg3;
	                backgroundBitmap = SheetPainter.decodeSampledResource( getResources(), resourceID, imageWidth, imageHeight );
					break;
				// Values 4, 0 and any unknown value show the "none" text.
				case 4:
				default:
					valueTextView.setText( R.string.mor_config_background_none );
					break;
				// Custom uses the image bytes from viewerInfo. Without bytes, the text view is
				// shown instead, holding the empty text set just above.
				case 5:
	                valueTextView.setText( "" );
			        byte[] customBackgroundBytes = this.viewerInfo.getBackgroundImage();
			    	if( customBackgroundBytes != null )
			    	{
			        	backgroundBitmap = SheetPainter.decodeSampledBytes( customBackgroundBytes, customBackgroundBytes.length, imageWidth, imageHeight );
			    	}
					break;
	    		}
	    		// The image view is shown only when a bitmap was decoded. Otherwise it is cleared
	    		// and the text view shown.
	    		if( backgroundBitmap != null )
	    		{
		            // 背景画像設定
		            valueImageView.setImageBitmap( backgroundBitmap );
	    			valueTextView.setVisibility( View.GONE );
	    			valueImageView.setVisibility( View.VISIBLE );
	    		}
	    		else
	    		{
		            // 背景画像クリア
		            valueImageView.setImageBitmap( null );
	    			valueTextView.setVisibility( View.VISIBLE );
	    			valueImageView.setVisibility( View.GONE );
	    		}
    		}
    	}
    	// Checking a button here also runs the page's change listener, which writes the same value
    	// back to the controller.
    	if( this.backgroundView != null )
    	{
    		RadioGroup radioGroup = (RadioGroup)this.backgroundView.findViewById( R.id.mor_config_background_radio );

    		if( nega )
    		{
    			radioGroup.check( R.id.mor_config_background_nega );
    		}
    		else
    		{
	    		switch( background )
	    		{
				case 1:
		    		radioGroup.check( R.id.mor_config_background_1 );
					break;
				case 2:
		    		radioGroup.check( R.id.mor_config_background_2 );
					break;
				case 3:
		    		radioGroup.check( R.id.mor_config_background_3 );
					break;
				case 4:
				default:
		    		radioGroup.check( R.id.mor_config_background_none );
					break;
				case 5:
		    		radioGroup.check( R.id.mor_config_background_custom );
					break;
	    		}
    		}
    	}
    }

    /**
     * Shows the effect name on the operation root and checks the matching button on the effect
     * page. Unknown values are treated as 0.
     */
    final void updatePageEffectValue( int pageEffect )
    {
		if( this.operationView != null )
		{
    		TextView valueTextView = (TextView)this.operationView.findViewById( R.id.mor_config_pageeffect_value );

    		// The label and the radio check use the same mapping: 1 slide, 2 fade, 3 curl and
    		// anything else none.
    		switch( pageEffect )
    		{
			case 1:
	    		valueTextView.setText( R.string.mor_config_pageeffect_slide );
				break;
			case 2:
	    		valueTextView.setText( R.string.mor_config_pageeffect_fade );
				break;
			case 3:
	    		valueTextView.setText( R.string.mor_config_pageeffect_curl );
				break;
			case 0:
			default:
	    		valueTextView.setText( R.string.mor_config_pageeffect_none );
				break;
    		}
		}
		if( this.pageEffectView != null )
		{
    		RadioGroup radioGroup = (RadioGroup)this.pageEffectView.findViewById( R.id.mor_config_pageeffect_radio );

    		switch( pageEffect )
    		{
			case 1:
	    		radioGroup.check( R.id.mor_config_pageeffect_slide );
				break;
			case 2:
	    		radioGroup.check( R.id.mor_config_pageeffect_fade );
				break;
			case 3:
	    		radioGroup.check( R.id.mor_config_pageeffect_curl );
				break;
			case 0:
			default:
	    		radioGroup.check( R.id.mor_config_pageeffect_none );
				break;
    		}
		}
    }

    /**
     * Shows the chosen search service and checks its button. Any value other than 1 is treated as
     * 0.
     */
    final void updateSearchValue( int webSearch )
    {
		if( this.operationView != null )
		{
    		TextView valueTextView = (TextView)this.operationView.findViewById( R.id.mor_config_search_value );

    		switch( webSearch )
    		{
			// default placed before case 0 falls through to it, so unknown values display the same
			// as 0.
			default:
			case 0:
	    		valueTextView.setText( R.string.mor_config_search_google );
				break;
			case 1:
	    		valueTextView.setText( R.string.mor_config_search_yahoo );
				break;
    		}
		}
		if( this.searchView != null )
		{
    		RadioGroup radioGroup = (RadioGroup)this.searchView.findViewById( R.id.mor_config_search_radio );

    		switch( webSearch )
    		{
			default:
			case 0:
	    		radioGroup.check( R.id.mor_config_search_google );
				break;
			case 1:
	    		radioGroup.check( R.id.mor_config_search_yahoo );
				break;
    		}
		}
    }

    /**
     * Posted with a delay by the three slider listeners. It reads all three sliders at once and
     * saves them in one update, so a burst of drags produces one write.
     */
    final Runnable saveCharSettingsTask = new Runnable() {
		public void run()
		{
			if( charView != null )
			{
	    		SheetParams params = sheetController.getParams();
	    		// The same mappings as the listeners: size (p + 8) * 10, line feed p + 15 and
	    		// pitch p + 10.
	    		params.setCharactorSize( ( ( ( (SeekBar)charView.findViewById( R.id.mor_config_char_size_seekbar ) ).getProgress() + 8 ) * 10 ) );
	    		params.setLineFeed( ( (SeekBar)charView.findViewById( R.id.mor_config_char_linefeed_seekbar ) ).getProgress() + 15 );
	    		params.setCharactorFeed( ( (SeekBar)charView.findViewById( R.id.mor_config_char_pitch_seekbar ) ).getProgress() + 10 );
	    		sheetController.update( params );
			}
		}
    };

    /**
     * Holds the three rows of one font. The setters are called once each, in
     * createFontDownloadView.
     */
    final class DownloadItemHolder {
        private View doneItemView = null;
        private View duringItemView = null;
        private View notItemView = null;
        private MainActivity.DownloadFontInfo downloadInfo = null;
        public final View getDoneItemView() {
            return doneItemView;
        }
        public final void setDoneItemView( View doneItemView ) {
            this.doneItemView = doneItemView;
        }
        public final View getDuringItemView() {
            return duringItemView;
        }
        public final void setDuringItemView( View duringItemView ) {
            this.duringItemView = duringItemView;
        }
        public final View getNotItemView() {
            return notItemView;
        }
        public final void setNotItemView( View notItemView ) {
            this.notItemView = notItemView;
        }
    }
    /**
     * Field initializers run before the constructor body, so this map is ready even though it is
     * declared late in the class.
     */
    private HashMap<Integer, DownloadItemHolder> downloadItemHolders = new HashMap<Integer, DownloadItemHolder>();


    /**
     * Callbacks for the three buttons on the download page, each given the font number stored on
     * the tapped button.
     */
    public interface OnDownloadFontListener {
        public void onClickDownload( int fontNo );
        public void onClickDelete( int fontNo );
        public void onClickCancel( int fontNo );
    }
}
