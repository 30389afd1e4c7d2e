/*
 * Shows the NAS browser's breadcrumb trail in a horizontal RecyclerView and lets the user walk
 * back up it. The parent DirectoryListFragment adds one PathItem per entered folder through
 * updatePath. Tapping a crumb, pressing back or tapping the root label trims the list and asks the
 * parent to enter that folder or return to the root. An empty trail means the root is shown.
 */
package dvt.com.router.api2.fragment.nas;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.adapter.nas.PathAdapter;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.nas.PathItem;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 路徑Fragment
 */

public class PathFragment extends Fragment implements View.OnClickListener{
    private final String TAG = PathFragment.class.getSimpleName();
    private Context mContext = null;

    private TextView tvPathRoot = null; //根路徑
    private RecyclerView rv = null;
    private PathAdapter pathAdapter = null;
    private List<PathItem> pathItems = null;
    private DirectoryListFragment directoryListFragment = null;

    public static PathFragment newInstance(){
        return new PathFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_path,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init object
        initView(view);

        //設定View 監聽器
        setOnClickListener();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The parent must be a DirectoryListFragment. The list and adapter are created only here,
        // so updatePath and backDir need this callback to have run.
        directoryListFragment = (DirectoryListFragment) getParentFragment();
        //設定Recycler Layout
        setRecyclerLayout();

        //init
        initObject();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rv = null;
        tvPathRoot = null;

        AppTools.clearMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        pathItems = null;
        pathAdapter = null;

        AppTools.clearMemory();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvPathRoot) directoryListFragment.backDirRoot();
    }
    /*
     * 初始化View
     * */
    private void initView(View view){
        tvPathRoot = view.findViewById(R.id.tvPathRoot);
        rv = view.findViewById(R.id.rv);
    }

    /*
     * View設定監聽器
     * */
    private void setOnClickListener(){
        tvPathRoot.setOnClickListener(this);
    }

    /*
     * 設定Recycler Layout
     * */
    private void setRecyclerLayout(){
        rv.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL, false));
    }

    /*
     * 實作物件
     * */
    private void initObject(){
        pathAdapter = new PathAdapter(mContext,this);
        pathItems = new ArrayList<>();
        rv.setAdapter(pathAdapter);
    }

    /***************************************/
    /*             PUBLIC METHOD           */
    /***************************************/
    /*
     * 更新路徑
     * */
    public void updatePath(PathItem pathItem){
        if(pathItem != null){
            // Stamps the item with its position in the trail, found after the append.
            pathItems.add(pathItem);
            int index = pathItems.indexOf(pathItem);
            pathItem.setIndex(index);
            pathAdapter.updateData(pathItems);
        }
    }

    /*
     * BACK PRESS DIR
     * 用於判定是否有支援回上一頁
     * */
    public boolean backPressPath(){
        boolean isBack = false;
        if(pathItems != null && !pathItems.isEmpty()){
            // Goes back to the second-to-last crumb; for [A, B, C] pos is 1, so backDir(1) runs.
            // With one crumb pos is -1 and the parent returns to the root. Returns false only when
            // the trail is null or empty.
            int pos = pathItems.size() - 2;
            if(pos == -1) {
            	directoryListFragment.backDirRoot();	
            } else {
            	backDir(pos);
            }
            isBack = true;
        }

        return isBack;
    }

    /*
     * PATH CLICK BACK DIR
     * */
    public void backDir(int index){
        if(pathItems == null || pathItems.isEmpty()) return ;
        if(index < pathItems.size() - 1){ //防呆避免最後一個路徑被按下 而刪除其他路徑，所以max size - 1
            PathItem pathItem = pathItems.get(index);
            // The chosen crumb is removed along with every crumb after it, and then the parent
            // enters it; for [A, B, C], backDir(1) leaves [A] and enters B.
            removePath(index);
            directoryListFragment.enterDir(pathItem); //更新內容

        }
    }

    /*
     * 清除路徑
     * */
    public void clearPathItems(){
        if(pathItems != null){
            pathItems.clear();
            pathAdapter.updateData(pathItems);
        }
    }

    /*
     * 刪除路徑
     * 參數:removeIndex  要刪除起點位置
     * */
    private void removePath(int removeIndex){
        // Removes from removeIndex to the end by deleting at the same index repeatedly; with size
        // 3 and index 0 the loop runs three times and empties the list.
        if(removeIndex < pathItems.size() - 1){
	            int size = pathItems.size() - 1;
                for(int i = removeIndex; i <= size; i++){
                    pathItems.remove(removeIndex);
                }
        } else {
            pathItems.remove(removeIndex);
        }
        pathAdapter.updateData(pathItems);
    }

    /*
     * 判斷是否在根路徑
     * */
    public  boolean isRootPath(){
        boolean status = false;
        // True when there are no crumbs, including before the list is created.
        if(pathItems == null || pathItems.isEmpty()) status = true;
        return  status;
    }
}
