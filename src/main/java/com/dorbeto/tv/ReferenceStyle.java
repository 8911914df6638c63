/*
 * Builds the app's styled views on top of the helpers of the single MainActivity given to the
 * constructor: boxed and state-list backgrounds, buttons, labels, stroked navigation icons, a side
 * navigation rail, a search dialog, poster cards, horizontal shelves and a featured hero banner.
 * The class keeps no state beyond that activity reference, and every size goes through
 * activity.dp. Click handlers write activity fields such as sportsOnly, favoritesOnly and kind
 * before they call its navigation methods. top() detaches activity.root from any parent before it
 * re-hosts root beside the rail, so it can run again for each screen.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class ReferenceStyle {

    /**
     * Shared opaque ARGB colours. ACTIVE fills focused, pressed or active states, and AMBER edges
     * pressed states and fills the current rail entry.
     */
    static final int BG = 0xFF101112;
    static final int PANEL = 0xFF202224;
    static final int ACTIVE = 0xFF411E28;
    static final int EDGE = 0xFF303235;
    static final int MUTED = 0xFFB8BABC;
    static final int AMBER = 0xFFE6A21A;
    final MainActivity activity;
    ReferenceStyle(MainActivity activity) { this.activity = activity; }
    /**
     * A stroke of 0 means no border, so callers pass 0 for a plain box. The border width is 1
     * passed through activity.dp.
     */
    GradientDrawable box(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(activity.dp(radius));if(stroke!=0) d.setStroke(activity.dp(1),stroke);return d;}
    /**
     * The first matching state wins, so focused beats pressed and the empty set catches all other
     * states. With active true the idle fill is ACTIVE, normal is ignored, and the button looks
     * selected even when it is not focused.
     */
    StateListDrawable states(int normal,boolean active,int radius){StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},box(ACTIVE,Color.WHITE,radius));d.addState(new int[]{android.R.attr.state_pressed},box(ACTIVE,AMBER,radius));d.addState(new int[0],box(active?ACTIVE:normal,0,radius));return d;}
    /**
     * Secondary button: wraps activity.button and applies the PANEL state list with radius 12 and
     * horizontal padding only.
     */
    Button action(String text,Runnable click){Button b=activity.button(text,click);b.setTextSize(14);b.setTypeface(null,Typeface.BOLD);b.setBackground(states(PANEL,false,12));b.setPadding(activity.dp(16),0,activity.dp(16),0);return b;}
    /**
     * Starts from action(), which keeps its click handler, text size and padding, then swaps in a
     * white state list with radius 8 and dark text.
     */
    Button primary(String text,Runnable click){Button b=action(text,click);StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},box(0xFFF5F5F5,Color.WHITE,8));d.addState(new int[]{android.R.attr.state_pressed},box(0xFFD7D7D7,Color.WHITE,8));d.addState(new int[0],box(Color.WHITE,0,8));b.setBackground(d);b.setTextColor(0xFF131415);return b;}
    TextView label(String text,int size,int color){TextView t=activity.text(text,size,color);t.setPadding(0,activity.dp(4),0,activity.dp(4));return t;}

    /** Navigation icon drawn as strokes on a 24x24 grid. */
    final class Symbol extends Drawable {
        /**
         * One Paint is shared by every draw; its colour, stroke width, style and cap are set again
         * at the start of each draw.
         */
        final String name; final int color; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Symbol(String name,int color){this.name=name;this.color=color;}
        /**
         * Maps the 24x24 grid onto the bounds by translating to the top-left and scaling each axis
         * by its size over 24. Bounds of 44x44 px give a factor of about 1.83, so the 1.8 stroke
         * draws about 3.3 px wide. Non-square bounds stretch the glyph. save/restore keeps the
         * transform off the caller's canvas.
         */
        public void draw(Canvas canvas){canvas.save();canvas.translate(getBounds().left,getBounds().top);canvas.scale(getBounds().width()/24f,getBounds().height()/24f);paint.setColor(color);paint.setStrokeWidth(1.8f);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);Path p=new Path();
            // Glyphs are chosen by exact name. Any name not matched, including profile, falls
            // through to the final head-and-shoulders glyph. The live glyph draws arcs of radius 6
            // and 10 on both sides of a centre dot, spanning 135–225 and -45–45 degrees.
            if(name.equals("search")){canvas.drawCircle(10,10,6,paint);canvas.drawLine(15,15,21,21,paint);}
            else if(name.equals("home")){p.moveTo(3,11);p.lineTo(12,3);p.lineTo(21,11);p.moveTo(6,10);p.lineTo(6,21);p.lineTo(10,21);p.lineTo(10,14);p.lineTo(14,14);p.lineTo(14,21);p.lineTo(18,21);p.lineTo(18,10);canvas.drawPath(p,paint);}
            else if(name.equals("movies")){canvas.drawRoundRect(2,6,22,22,1,1,paint);canvas.drawLine(2,11,22,11,paint);for(int x:new int[]{4,10,16})canvas.drawLine(x,2,x+3,7,paint);}
            else if(name.equals("tv")){canvas.drawRoundRect(2,3,22,18,1,1,paint);canvas.drawLine(8,22,16,22,paint);canvas.drawLine(12,18,12,22,paint);}
            else if(name.equals("live")){canvas.drawCircle(12,12,2,paint);for(int r:new int[]{6,10}){canvas.drawArc(12-r,12-r,12+r,12+r,135,90,false,paint);canvas.drawArc(12-r,12-r,12+r,12+r,-45,90,false,paint);}}
            else if(name.equals("bookmark")){p.moveTo(5,3);p.lineTo(19,3);p.lineTo(19,22);p.lineTo(12,17);p.lineTo(5,22);p.close();canvas.drawPath(p,paint);}
            else {canvas.drawCircle(12,6,4,paint);canvas.drawRoundRect(5,14,19,21,3,3,paint);}
            canvas.restore();}
        /**
         * Reports TRANSLUCENT because strokes leave most of the bounds clear. The 22 intrinsic
         * size is what setCompoundDrawablesWithIntrinsicBounds uses for the rail icons.
         */
        public void setAlpha(int alpha){paint.setAlpha(alpha);}public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public int getIntrinsicWidth(){return activity.dp(22);}public int getIntrinsicHeight(){return activity.dp(22);}
    }

    /**
     * Replaces the content view with a row made of a fixed-width rail column, a divider 1 wide,
     * and activity.root with weight 1. root must leave its old parent first, because a View that
     * already has a parent cannot be added to another.
     */
    void top(String current,Runnable none){
        LinearLayout r=activity.root; View old=(View)r.getParent(); if(old instanceof ViewGroup)((ViewGroup)old).removeView(r);
        LinearLayout shellWrap=activity.row(); shellWrap.setGravity(Gravity.TOP);
        shellWrap.setBackgroundColor(BG);
        // The rail is 112 wide on wide screens and 76 otherwise. Narrow rails get empty button
        // text, so they show icons only.
        LinearLayout shell=activity.column(); shell.setBackgroundColor(0xFF0B0D0E); int sideWidth=activity.wide()?112:76; shell.setPadding(activity.dp(6),activity.dp(28),activity.dp(6),activity.dp(18));
        ImageView logo=activity.logo(activity.wide()?88:64); LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(-1,activity.dp(68)); logoParams.setMargins(0,0,0,activity.dp(28)); shell.addView(logo,logoParams);
        // The three arrays run in parallel by index: the text shown, the key compared with current
        // and used for routing, and the Symbol name.
        String[] labels={"Home","Movies","TV Shows","Live TV","My List","Profile"}; String[] keys={"home","vod","series","live","list","profile"}; String[] icons={"home","movies","tv","live","bookmark","profile"};
        // key is copied into a local so each lambda captures its own iteration's value. home and
        // profile open directly. list browses vod with favoritesOnly set. Every other key goes to
        // browse unchanged with favoritesOnly cleared, and sportsOnly is cleared for all of them.
        for(int i=0;i<labels.length;i++){String key=keys[i]; Button b=action(activity.wide()?labels[i]:"",()->{activity.sportsOnly=false; if(key.equals("home"))activity.home(); else if(key.equals("profile"))new ReferenceProfile(activity).show(); else if(key.equals("list")){activity.favoritesOnly=true;activity.browse("vod");} else {activity.favoritesOnly=false;activity.browse(key);}});
        // The entry whose key equals current is bold and white, icon included, and the others are
        // MUTED. contentDescription keeps the label available when the text is empty on narrow
        // rails.
        b.setTextSize(12); b.setTypeface(null,current.equals(key)?Typeface.BOLD:Typeface.NORMAL); b.setTextColor(current.equals(key)?Color.WHITE:MUTED); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setPadding(activity.dp(10),0,activity.dp(4),0); b.setCompoundDrawablesWithIntrinsicBounds(new Symbol(icons[i],current.equals(key)?Color.WHITE:MUTED),null,null,null); b.setCompoundDrawablePadding(activity.dp(8)); b.setContentDescription(labels[i]);
        // The current key keeps an AMBER fill even without focus. Other entries use colour 0, a
        // transparent fill, until focused.
        StateListDrawable selected=new StateListDrawable(); selected.addState(new int[]{android.R.attr.state_focused}, box(current.equals(key)?AMBER:0xFF333436,Color.WHITE,8)); selected.addState(new int[0], box(current.equals(key)?AMBER:0,0,8)); b.setBackground(selected); LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-1,activity.dp(38)); buttonParams.setMargins(0,0,0,activity.dp(6)); shell.addView(b,buttonParams);}
        // A zero-height spacer with weight 1 pushes the tagline and the short amber rule to the
        // bottom of the rail.
        shell.addView(new View(activity),new LinearLayout.LayoutParams(1,0,1)); TextView tag=label("YOUR WORLD.\nYOUR\nENTERTAINMENT.",7,MUTED); tag.setLineSpacing(activity.dp(3),1); shell.addView(tag); View line=new View(activity); line.setBackgroundColor(AMBER); LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(activity.dp(22),activity.dp(2)); lineParams.setMargins(activity.dp(10),activity.dp(10),0,0); shell.addView(line,lineParams);
        shellWrap.addView(shell,new LinearLayout.LayoutParams(activity.dp(sideWidth),-1)); View divider=new View(activity); divider.setBackgroundColor(EDGE); shellWrap.addView(divider,new LinearLayout.LayoutParams(activity.dp(1),-1));
        // root's horizontal padding follows the rail: 20 on wide screens, 12 otherwise.
        r.setPadding(activity.dp(activity.wide()?20:12),activity.dp(26),activity.dp(activity.wide()?20:12),activity.dp(16));
        r.setBackgroundColor(BG);
        // root gets width 0 and weight 1, so it fills whatever the rail and divider leave.
        shellWrap.addView(r,new LinearLayout.LayoutParams(0,-1,1));activity.navigationRoot=shellWrap;activity.setContentView(shellWrap);
    }

    /**
     * The Spinner lists kinds in order, and its position picks the library to browse when Search
     * is pressed.
     */
    void globalSearch(){EditText e=activity.input("Search your collection",false); LinearLayout holder=activity.column(); holder.setPadding(activity.dp(20),activity.dp(12),activity.dp(20),activity.dp(12)); holder.addView(e); String[] kinds={"Movies","TV Shows","Live TV"}; Spinner s=new Spinner(activity); s.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,kinds)); holder.addView(s); new AlertDialog.Builder(activity).setTitle("Search").setView(holder).setPositiveButton("Search",(dialog,which)->{
        // Position 0 maps to vod, 1 to series, and anything else to live. Both filter flags are
        // cleared before browse(). The query and the tools row are applied after browse() returns,
        // and the tools row shows only when libraryUi exists and kind is not live.
        String query=e.getText().toString(); activity.favoritesOnly=false; activity.sportsOnly=false; activity.browse(s.getSelectedItemPosition()==0?"vod":s.getSelectedItemPosition()==1?"series":"live"); activity.searchBox.setText(query); activity.searchBox.setVisibility(View.VISIBLE); if(activity.libraryUi!=null&&!activity.kind.equals("live"))activity.libraryUi.tools.setVisibility(View.VISIBLE); }).setNegativeButton("Cancel",null).show(); }
    /**
     * PosterTile is an inner class, so it is built through activity.new. setClipToOutline clips
     * its content to the radius-14 box. The caption is one bold line in a strip 60 tall.
     */
    View card(JSONObject item,String kind,int width,int height){MainActivity.PosterTile card=activity.new PosterTile();card.bind(item,kind);card.setBackground(box(PANEL,EDGE,14));card.setClipToOutline(true);card.caption.setTextSize(15);card.caption.setMaxLines(1);card.caption.setTypeface(null,Typeface.BOLD);card.caption.setPadding(activity.dp(10),activity.dp(8),activity.dp(10),activity.dp(8));card.caption.setLayoutParams(new LinearLayout.LayoutParams(-1,activity.dp(60)));card.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(width),activity.dp(height)));return card; }
    /**
     * At most 16 cards are added, so min(16, size) also covers short lists. An empty list leaves
     * just the title and, if given, the View all button. Cards are 164x298 on wide screens and
     * 128x236 otherwise, with a right margin of 14.
     */
    View shelf(String name,List<JSONObject> items,String kind,Runnable all){LinearLayout outer=activity.column();TextView title=label(name,21,Color.WHITE);title.setTypeface(null,Typeface.BOLD);outer.addView(title);activity.gap(outer,8);HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.setHorizontalScrollBarEnabled(false);LinearLayout row=activity.row();scroll.addView(row);outer.addView(scroll);int width=activity.wide()?164:128,height=activity.wide()?298:236;for(int i=0;i<Math.min(16,items.size());i++){View card=card(items.get(i),kind,width,height);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(activity.dp(width),activity.dp(height));p.setMargins(0,0,activity.dp(14),0);row.addView(card,p);}
    // View all is appended at the end of the scrolling row only when all is non-null. Gaps of 8
    // and 18 space the title and the next shelf.
    if(all!=null)row.addView(action("View all  ›",all),new LinearLayout.LayoutParams(activity.dp(132),activity.dp(50)));activity.gap(outer,18);return outer;}
    /**
     * Wide screens use a row with text beside the art, and narrow ones stack the art under the
     * text. The background is a left-to-right gradient starting from BG.
     */
    View hero(JSONObject item,String kind){boolean wide=activity.wide();LinearLayout h=wide?activity.row():activity.column();h.setPadding(activity.dp(14),activity.dp(16),activity.dp(28),activity.dp(16));h.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{BG,0xFF071723}));
    // A missing name falls back to "Your collection". A missing or empty rating shows "From your
    // collection" instead of a star line. Only kind series is tagged as a TV show; any other kind
    // reads as a movie.
    LinearLayout copy=activity.column();copy.setGravity(Gravity.CENTER_VERTICAL);TextView tag=label(kind.equals("series")?"FEATURED TV SHOW":"FEATURED MOVIE",12,AMBER);tag.setTypeface(null,Typeface.BOLD);copy.addView(tag);activity.gap(copy,10);TextView title=label(item.optString("name","Your collection"),wide?37:26,Color.WHITE);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(3);title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(title);activity.gap(copy,8);String rating=item.optString("rating","");copy.addView(label(rating.isEmpty()?"From your collection":"★ "+rating,16,AMBER));activity.gap(copy,14);
    // Every action first sets activity.kind. Play opens episodes for series; for other kinds it
    // builds a queue from the item, then calls play(item,false).
    LinearLayout actions=activity.row();Button play=primary("▶   Play",()->{activity.kind=kind;if(kind.equals("series"))activity.episodes(item);else{activity.makeQueue(item);activity.play(item,false);}});actions.addView(play,new LinearLayout.LayoutParams(activity.dp(99),activity.dp(48)));
    Button info=action("ⓘ   More Info",()->{activity.kind=kind;activity.detail(item);});LinearLayout.LayoutParams pi=new LinearLayout.LayoutParams(activity.dp(132),activity.dp(48));pi.setMargins(activity.dp(12),0,activity.dp(12),0);actions.addView(info,pi);
    // The three fixed buttons total 99+132+116 plus 24 of margins, which is 371. They sit in a
    // horizontal scroll so they stay reachable on narrow widths. copy takes weight 1 in a row, or
    // full width and wrap height in a column.
    Button add=action("＋   My List",()->{activity.kind=kind;activity.toggleFavorite(item);});actions.addView(add,new LinearLayout.LayoutParams(activity.dp(116),activity.dp(48)));HorizontalScrollView actionScroll=new HorizontalScrollView(activity);actionScroll.setHorizontalScrollBarEnabled(false);actionScroll.addView(actions);copy.addView(actionScroll);h.addView(copy,wide?new LinearLayout.LayoutParams(0,-1,1):new LinearLayout.LayoutParams(-1,-2));
    // The art is 264x374 beside the text with a left margin of 26. When stacked it is full width,
    // 260 tall, with a top margin of 20.
    ImageView art=new ImageView(activity);art.setScaleType(ImageView.ScaleType.FIT_CENTER);art.setContentDescription(item.optString("name"));activity.posters.load(activity.artwork(item),art);LinearLayout.LayoutParams artLp=new LinearLayout.LayoutParams(wide?activity.dp(264):-1,activity.dp(wide?374:260));artLp.setMargins(activity.dp(wide?26:0),activity.dp(wide?0:20),0,0);h.addView(art,artLp);
    // The hero uses AbsListView.LayoutParams, the type a ListView or GridView child needs. It is
    // 406 tall on wide screens and 520 when stacked.
    h.setLayoutParams(new AbsListView.LayoutParams(-1,activity.dp(wide?406:520)));return h;}
}
