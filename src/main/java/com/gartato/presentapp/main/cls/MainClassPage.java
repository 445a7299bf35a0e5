/*
 * Shows a two-pane category browser: top-level categories as radio buttons on the left, and on the
 * right a title plus a MainClassButtonContainer grid of sub-categories for each one. InitLoad
 * builds it once. If the stored category version (setting 1) is older than the web one, the list
 * is fetched and written to the liwu_class table, then the icon zip is downloaded and unpacked,
 * and only then is the page built from the table. Otherwise it is built straight from the table.
 * Tapping a left button scrolls the right list to its section. Scrolling the right list selects
 * the matching left button. Tapping a grid item opens ClassItemActivity with its ClassID.
 */
package com.gartato.presentapp.main.cls;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.ClassItemActivity;
import com.gartato.presentapp.common.DownloadManager;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;
import com.gartato.presentapp.common.ZipHelper;
import com.gartato.presentapp.main.MainActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainClassPage extends LinearLayout{

    /**
     * Used for inflation, toasts and starting activities. ClickButtonContainer also casts it to
     * MainActivity.
     */
    private Context ActivityContext;

    private LinearLayout unload;
    private LinearLayout loaded;

    /**
     * LoadLocal appends views rather than replacing them, so InitLoad uses this flag to build the
     * page only once. A failed load clears it, so the next InitLoad tries again.
     */
    private boolean has_loaded;

    public MainClassPage(Context context) {
        super(context);
        ActivityContext = context;

        LayoutInflater.from(context).inflate(R.layout.page_main_class,this,true);
        GetView();

        has_loaded = false;

        right_scroller.setOnTouchListener(RightScrollTouch);
    }

    private RadioGroup left_container;
    private LinearLayout right_container;
    private ScrollView left_scroller;
    private ScrollView right_scroller;

    private void GetView()
    {
        unload = (LinearLayout)findViewById(R.id.unload);
        loaded = (LinearLayout)findViewById(R.id.loaded);
        left_container = (RadioGroup)findViewById(R.id.left_container);
        left_scroller = (ScrollView)findViewById(R.id.left_scroller);
        right_container = (LinearLayout)findViewById(R.id.right_container);
        right_scroller = (ScrollView)findViewById(R.id.right_scroller);
    }


    /**
     * Zero until HandleScrollStop first measures the right list; it serves as a flag that
     * ParentClassList and ParentClassPos are filled. These hold section titles and their top
     * offsets in child order and are measured only once.
     */
    private int right_height = 0;
    private ArrayList<String> ParentClassList;
    private ArrayList<Integer> ParentClassPos;

    private View.OnTouchListener RightScrollTouch = new View.OnTouchListener() {

        private int lastY = 0;
        // Message tag that marks this listener's polling messages.
        private int touchEventId = -9983761;

        // Keeps polling while the right list is still scrolling
        Handler WaitScrollStopHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == touchEventId)
                {
                    if (lastY != right_scroller.getScrollY())
                    {
                        // While the scroll position still changes between ticks, another check is
                        // queued 100 ms later. HandleScrollStop runs on every tick, so the left
                        // selection follows the list while it is still moving.
                        WaitScrollStopHandler.sendMessageDelayed(WaitScrollStopHandler.obtainMessage(touchEventId,right_scroller),100);
                        lastY = right_scroller.getScrollY();
                    }

                    HandleScrollStop();
                }
            }
        };

        // Selects the left category matching the section shown in the right list
        private void HandleScrollStop()
        {
            if (right_height == 0)
            {
                right_height = right_container.getHeight();
                ParentClassList = new ArrayList<>();
                ParentClassPos = new ArrayList<>();

                int count = right_container.getChildCount();
                for (int i=0;i<count;i++)
                {
                    View v = right_container.getChildAt(i);

                    // Title rows are LinearLayouts, while grids are plain Views, so this picks out
                    // only section titles.
                    if (v instanceof LinearLayout)
                    {
                        TextView tv = (TextView)v.findViewById(R.id.title_text);
                        ParentClassList.add(tv.getText().toString());
                        ParentClassPos.add(v.getTop());
                    }
                }
            }

            // The 200 px offset makes a section count as current shortly before its title reaches
            // the top. For example, with tops 0, 500 and 1100 and scrollY 400, the first top
            // beyond 600 is index 2, so section 1 is chosen. If no top lies beyond, the last
            // section is chosen.
            float scroll_y = right_scroller.getScrollY() + 200;
            int find = -1;
            int len = ParentClassList.size();
            for (int i=0;i<len;i++)
            {
                if (ParentClassPos.get(i) > scroll_y)
                {
                    find = i - 1;
                    if (find < 0)
                        find = 0;
                    break;
                }
            }
            if (find == -1)
                find = len - 1;

            String find_str = ParentClassList.get(find);
            len = left_container.getChildCount();
            for (int i=0;i<len;i++)
            {
                RadioButton rb = (RadioButton) left_container.getChildAt(i);
                if (rb.getText().toString().equals(find_str))
                {
                    rb.setChecked(true);

                    // Scrolls the left list so the chosen button sits 44 dp below its top edge,
                    // clamped at 0.
                    int top = (int)(rb.getTop() - 44 * GlobalData.ScreenDensity);
                    if (top < 0)
                        top = 0;
                    left_scroller.smoothScrollTo(0,top);

                    break;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                WaitScrollStopHandler.sendMessageDelayed(WaitScrollStopHandler.obtainMessage(touchEventId,v),100);
            }

            return false;
        }
    };


    private View.OnClickListener ClickLeftRadio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;
            String find_str = rb.getText().toString();

            // Finds the right-side title whose text equals the tapped button's text, and scrolls
            // it to 100 px below the top, clamped at 0.
            int len = right_container.getChildCount();
            for (int i=0;i<len;i++)
            {
                View child = right_container.getChildAt(i);

                if (child instanceof LinearLayout)
                {
                    TextView tv = (TextView)child.findViewById(R.id.title_text);
                    if (tv.getText().toString().equals(find_str))
                    {
                        int top = child.getTop() - 100;
                        if (top < 0)
                            top = 0;

                        right_scroller.smoothScrollTo(0,top);

                        return;
                    }
                }
            }
        }
    };


    /**
     * Coordinates of the last ACTION_UP on a grid, relative to that grid. onClick gets no
     * coordinates, so these are recorded here for GetClassID.
     */
    private float ClickX;
    private float ClickY;

    private View.OnClickListener ClickButtonContainer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainClassButtonContainer mcbc = (MainClassButtonContainer)v;
            // The touch listener sees ACTION_UP before the view performs the click, because it
            // returns false and lets the view go on handling the event. That is why ClickX and
            // ClickY are current here. A ClassID of 0 means the tap missed every item.
            int ClassID = mcbc.GetClassID(ClickX,ClickY);

            if (ClassID != 0)
            {
                Intent intent = new Intent(ActivityContext, ClassItemActivity.class);
                intent.putExtra("ClassID",ClassID);
                ActivityContext.startActivity(intent);
                ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        }
    };

    private View.OnTouchListener TouchButtonContainer = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                ClickX = event.getX();
                ClickY = event.getY();
            }

            return false;
        }
    };





    public void InitLoad()
    {
        if (!has_loaded) {
            has_loaded = true;

            InitData();
        }
    }


    private void InitData()
    {
        int WebVersion;
        try {
            // A missing or non-numeric web version, for example when the base data request failed,
            // falls back to 1.
            WebVersion = Integer.parseInt(GlobalData.WebSettingMap.get(1));
        }
        catch (Exception e)
        {
            WebVersion = 1;
        }

        int LocalVersion = Integer.parseInt(GlobalData.LocalSettingMap.get(1));

        // For example, local 3 and web 4 fetch from the web, while local 1 with the fallback web
        // value 1 builds from the table.
        if (LocalVersion >= WebVersion)
            LoadLocal();
        else
            LoadWeb();
    }

    private void LoadWeb()
    {
        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                try {
                    // Every row is replaced in one transaction. The local version is raised only
                    // after all inserts succeed, so a failure leaves the old rows and version in
                    // place and the next load fetches again.
                    GlobalData.AppDb.beginTransaction();
                    GlobalData.AppDb.delete("liwu_class","",new String[]{});

                    // Each entry gives the class name under "c", the parent ID under "p" and the
                    // class ID under "i"; all three are bound as strings.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i=0;i<list.length();i++)
                    {
                        JSONObject obj = (JSONObject)list.get(i);
                        String ClassName = obj.getString("c");
                        String ParentClass = obj.getString("p");
                        String ClassID = obj.getString("i");

                        String sql = "INSERT INTO liwu_class (ClassName,ParentClass,ClassID) VALUES (?,?,?)";
                        GlobalData.AppDb.execSQL(sql,new String[]{ClassName,ParentClass,ClassID});
                    }
                    GlobalData.AppDb.setTransactionSuccessful();
                    GlobalData.AppDb.endTransaction();

                    GlobalData.LocalSettingMap.remove(1);
                    // The version is raised before the pictures are fetched. If LoadPicture then
                    // fails, a later InitLoad finds the versions equal and goes straight to
                    // LoadLocal with the rows already stored.
                    GlobalData.LocalSettingMap.put(1,GlobalData.WebSettingMap.get(1));
                    ContentValues cv = new ContentValues();
                    cv.put("SettingValue",GlobalData.LocalSettingMap.get(1));
                    GlobalData.AppDb.update("setting",cv,"SettingID=1",new String[]{});

                    LoadPicture();
                }
                catch (Exception e)
                {
                    // Ending the transaction without setTransactionSuccessful rolls the changes
                    // back. HandleException then shows the error and clears has_loaded.
                    if (GlobalData.AppDb.inTransaction())
                        GlobalData.AppDb.endTransaction();
                    Log.e("MainClassPage 1021",e.toString());
                    HandleException();
                }
            }

            @Override
            public void HandleException() {
                Toast.makeText(ActivityContext,"无法加载分类数据",Toast.LENGTH_LONG).show();
                // Nothing was built, so the next InitLoad tries again.
                has_loaded = false;
            }
        };

        ServiceManager sm = new ServiceManager("Services/BasicService.ashx","GetLiwuClass",si);
        sm.run();
    }

    private void LoadPicture()
    {
        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                // Unpacks the zip into PicDir/cls, where MainClassButtonContainer reads each
                // <ClassID>.jpg. The page is then built from the table.
                ZipHelper.Unzip(new File(GlobalData.PicDir,"cls.zip"),new File(GlobalData.PicDir,"cls"));
                LoadLocal();
            }

            @Override
            public void HandleException() {
                Toast.makeText(ActivityContext,"加载分类数据出错",Toast.LENGTH_LONG).show();
                has_loaded = false;
            }
        };

        File file = new File(GlobalData.PicDir,"cls.zip");
        DownloadManager dm = new DownloadManager(GlobalData.ServerHost + "cls_img.zip",file,si);
        dm.run();
    }

    private void LoadLocal()
    {
        // Every grid gets this width through SetWidth, so right_container must already be laid out
        // with a real width.
        int width = right_container.getWidth();
        Cursor c = GlobalData.AppDb.rawQuery("SELECT ClassID,ClassName,ParentClass FROM liwu_class",new String[]{});
        while (c.moveToNext())
        {
            int ClassID = c.getInt(c.getColumnIndex("ClassID"));
            String ClassName = c.getString(c.getColumnIndex("ClassName"));
            int ParentClass = c.getInt(c.getColumnIndex("ParentClass"));

            // Rows with ParentClass 0 are top-level categories. Each adds a left button, a right
            // title row and an empty grid tagged with its own ClassID.
            if (ParentClass == 0)
            {
                RadioButton rb = (RadioButton)LayoutInflater.from(ActivityContext).inflate(R.layout.main_class_left_btn,left_container,false);
                left_container.addView(rb);
                rb.setText(ClassName);
                rb.setOnClickListener(ClickLeftRadio);

                LinearLayout ll = (LinearLayout)LayoutInflater.from(ActivityContext).inflate(R.layout.main_class_right_title,right_container,false);
                right_container.addView(ll);
                TextView tv = (TextView)ll.findViewById(R.id.title_text);
                tv.setText(ClassName);

                MainClassButtonContainer btn_container = new MainClassButtonContainer(right_container.getContext());
                right_container.addView(btn_container);
                btn_container.SetWidth(width);
                btn_container.SetParentClass(ClassID);
                btn_container.setOnClickListener(ClickButtonContainer);
                btn_container.setOnTouchListener(TouchButtonContainer);
            }
            else
            {
                MainClassButtonContainer btn_container = null;
                // A child row goes into the grid whose ParentClass matches, so its top-level row
                // must come earlier in the query result.
                int len = right_container.getChildCount();
                for (int i=0;i<len;i++)
                {
                    View v = right_container.getChildAt(i);
                    if (v instanceof MainClassButtonContainer)
                    {
                        if (((MainClassButtonContainer)v).GetParentClass() == ParentClass) {
                            btn_container = (MainClassButtonContainer) v;
                            break;
                        }
                    }
                }

                btn_container.AddClassName(ClassName,ClassID);
            }
        }
        c.close();

        // Grid heights can only be set once all children are added, because GetHeight depends on
        // the item count. invalidate then redraws each grid with its items.
        int len = right_container.getChildCount();
        for (int i=0;i<len;i++)
        {
            View v = right_container.getChildAt(i);
            if (v instanceof MainClassButtonContainer)
            {
                MainClassButtonContainer btn_container = (MainClassButtonContainer)v;
                LayoutParams params = (LayoutParams)btn_container.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.height = (int)btn_container.GetHeight();
                btn_container.setLayoutParams(params);
                btn_container.invalidate();
            }
        }

        unload.setVisibility(View.INVISIBLE);
        loaded.setVisibility(View.VISIBLE);
    }

}
