/*
 * Shows one document item's packs as an indented, flattened tree with checkboxes, and lets the
 * user mark packs as present by tapping them or by scanning a barcode. The item arrives as JSON,
 * is flattened once in onCreateView, and RefreshItemsAndTotal rebuilds the list and the per-type
 * totals after every change. Camera scans and device-scanner broadcasts both go to
 * HandleScanContent; the receiver is registered in onResume and removed in onPause. On back or
 * toolbar up, the edited item is written as JSON into the previous back-stack entry's
 * SavedStateHandle under "checkExistDocumentItem" before navigating up.
 */
package seldavia.tsd.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import seldavia.tsd.R;
import seldavia.tsd.shared.ScannerByDeviceService;
import seldavia.tsd.shared.models.CheckExistDocumentItem;
import seldavia.tsd.shared.models.CheckExistDocumentItemPack;

public class CheckExistDocumentItemFragment extends Fragment {
    NavController navController;
    CheckExistDocumentItem checkExistDocumentItem;
    /**
     * Holds the same pack objects as the item's tree, not copies, so a mark set through this array
     * also ends up in the JSON handed back.
     */
    CheckExistDocumentItemPack[] checkExistDocumentItemFlatPacks;
    TextView itemNameView;
    RecyclerView packsView;
    TextView totalView;
    MaterialButton scanButton;
    /**
     * Stays null unless the brand check in onCreate passes; the ScannerByDeviceService calls
     * receive it either way.
     */
    ScanManager mScanManager;

    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> HandleScanContent(result.getContents()));

    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception from reading the intent or from handling the code is shown as a
                // long toast rather than thrown.
                HandleScanContent(ScannerByDeviceService.getData(intent));
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.BRAND.toLowerCase().contains("urovo"))
        {
            mScanManager = new ScanManager();
        }
        // The callback is tied to this fragment's lifecycle, so it only intercepts back while the
        // fragment is active; it uses navController, which onViewCreated sets.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The serialized item is stored before navigateUp so the previous screen receives
                // the marks made here.
                navController.getPreviousBackStackEntry().getSavedStateHandle().set("checkExistDocumentItem", new Gson().toJson(checkExistDocumentItem));
                navController.navigateUp();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_check_exist_document_item, container, false);
        // The item is parsed from the argument, or from the state saved before the screen was made
        // anew (a rotation), so marks made here stay.
        checkExistDocumentItem = new Gson().fromJson(savedInstanceState != null && savedInstanceState.containsKey("checkExistDocumentItem")
                ? savedInstanceState.getString("checkExistDocumentItem") : getArguments().getString("checkExistDocumentItem"), CheckExistDocumentItem.class);
        // Flattening starts at level 0, so top-level packs get no indent and each nesting step
        // adds one level.
        var flatPacks = getFlatPacks(Arrays.asList(checkExistDocumentItem.getPacks()), 0);
        this.checkExistDocumentItemFlatPacks = flatPacks.toArray(new CheckExistDocumentItemPack[0]);
        itemNameView = result.findViewById(R.id.itemNameView);
        packsView = result.findViewById(R.id.packsView);
        totalView = result.findViewById(R.id.totalView);
        scanButton = result.findViewById(R.id.scanButton);
        itemNameView.setText(checkExistDocumentItem.getName());
        RefreshItemsAndTotal();
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerByDeviceService.onScanButtonClick(getActivity(), barcodeLauncher, mScanManager);
            }
        });
        return result;
    }

    private void RefreshItemsAndTotal(){
        // A new adapter is made on every refresh, so every row is rebound from the current pack
        // states.
        PackAdapter packAdapter = new PackAdapter(getActivity(), R.layout.check_exist_document_item_packs, this.checkExistDocumentItemFlatPacks);
        packsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        packsView.setAdapter(packAdapter);
        // Decorations add up on each call, so the divider is added only on the first refresh.
        if (packsView.getItemDecorationCount() == 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(packsView.getContext(), DividerItemDecoration.VERTICAL);
            packsView.addItemDecoration(dividerItemDecoration);
        }

        // Totals count only the item's top-level packs, grouped by type, so nested packs do not
        // affect them.
        var records = Arrays.stream(checkExistDocumentItem.getPacks())
                .collect(Collectors.groupingBy(CheckExistDocumentItemPack::getType));

        // groupingBy yields a HashMap, so the order of the total lines is not fixed. Example:
        // three top-level packs of type Box, two of them marked, give the line "Box, Отсканировано
        // 2 из 3".
        var totalValues = new String[records.size()];
        var totalValuesIndex = -1;
        for(var type: records.keySet()){
            totalValuesIndex++;
            var countAll = records.get(type).stream().count();
            var countExist = records.get(type).stream().filter(x -> x.getIsExist()).count();
            var value = String.format("%s, Отсканировано %d из %d", type, countExist, countAll);
            totalValues[totalValuesIndex] = value;
        }
        totalView.setText(String.join("\n", totalValues));
    }

    // Flattens the pack tree depth-first, setting each pack's nesting level and parent
    private List<CheckExistDocumentItemPack> getFlatPacks(List<CheckExistDocumentItemPack> packs, int level){
        var result = new ArrayList<CheckExistDocumentItemPack>();
        for(var pack:packs){
            pack.setLevel(level);
            result.add(pack);
            if(pack.getPacks() != null && pack.getPacks().length > 0){
                for(var subPack: getFlatPacks(Arrays.asList(pack.getPacks()), level + 1)){
                    if(subPack.getLevel() == level + 1)
                        subPack.setParentPack(pack);
                    result.add(subPack);
                }
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        navController = Navigation.findNavController(view);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).setOpenableLayout(drawerLayout).build();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-back as the back-press callback, so the toolbar up arrow also returns
                // the marks.
                navController.getPreviousBackStackEntry().getSavedStateHandle().set("checkExistDocumentItem", new Gson().toJson(checkExistDocumentItem));
                navController.navigateUp();
            }
        });

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.clear_scan) {
                // The flat array includes nested packs, so clearing reaches every level of the
                // tree.
                for (var pack: this.checkExistDocumentItemFlatPacks){
                    pack.setIsExist(false);
                }
                RefreshItemsAndTotal();
                return true;
            }

            // Any other menu item is passed on to the fragment's default menu handling.
            return super.onOptionsItemSelected(item);
        });
    }

    /**
     * Binds the flattened pack array by position, one row per pack.
     */
    private class PackAdapter extends RecyclerView.Adapter<PackAdapter.ViewHolder>{
        private LayoutInflater inflater;
        private int layout;
        private CheckExistDocumentItemPack[] packs;
        public PackAdapter(Context context, int resource, CheckExistDocumentItemPack[] packs) {
            this.packs = packs;
            this.layout = resource;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(this.layout, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            var pack = packs[position];
            // Indent is 20 px per level; a pack at level 2 gets 40 px of left padding.
            holder.packValueView.setPadding(pack.getLevel() * 20, 0, 0, 0);
            holder.packValueView.setText(pack.getValue());
            if(pack.getPacks() != null && pack.getPacks().length > 0){
                // Counts only direct children, not grandchildren; two of five direct children
                // marked shows "2 из 5".
                var countAll = Arrays.stream(pack.getPacks()).count();
                var exist = Arrays.stream(pack.getPacks()).filter(x -> x.getIsExist()).count();
                holder.chidPackExistToAllView.setText(exist + " из " + countAll);
                // A recycled holder may come from a leaf pack, which hid this view.
                holder.chidPackExistToAllView.setVisibility(View.VISIBLE);
                holder.chidPackExistToAllView.setMaxHeight(Integer.MAX_VALUE);
            }
            else{
                // A leaf pack has no child count, so the view is hidden and its height set to 0 so
                // it takes no space.
                holder.chidPackExistToAllView.setVisibility(View.INVISIBLE);
                holder.chidPackExistToAllView.setHeight(0);
            }
            // Drop the listener of a recycled holder so setChecked does not update the previous pack
            holder.isExistCheckBox.setOnCheckedChangeListener(null);
            holder.isExistCheckBox.setChecked(pack.getIsExist());
            holder.isExistCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A tap goes through the pack's own recursive update and then rebuilds the
                    // whole list, so parent and child rows show the new state.
                    pack.updateRecursiveChecked(b);
                    RefreshItemsAndTotal();
                }
            });
        }
        @Override
        public int getItemCount() {
            return packs.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            final TextView packValueView, chidPackExistToAllView;
            final CheckBox isExistCheckBox;

            ViewHolder(View view){
                super(view);
                packValueView = view.findViewById(R.id.packValueView);
                chidPackExistToAllView = view.findViewById(R.id.chidPackExistToAllView);
                isExistCheckBox = view.findViewById(R.id.isExistCheckBox);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item can still be null if state is saved before onCreateView has parsed it.
        if (checkExistDocumentItem != null)
            outState.putString("checkExistDocumentItem", new Gson().toJson(checkExistDocumentItem));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanner input is taken only while the fragment is resumed; onPause undoes this
        // registration.
        ScannerByDeviceService.onActivityResume(getActivity(), barcodeDataReceiver, mScanManager);
    }
    @Override
    public void onPause() {
        super.onPause();
        ScannerByDeviceService.onActivityPause(getActivity(), barcodeDataReceiver, mScanManager);
    }

    // Extracts the pack code from the scanned text using the first matching pattern and marks the pack as scanned
    private void HandleScanContent(String scanContent){
        // A full match is needed, and only the first pattern that matches is used. All its capture
        // groups are joined in order: with pattern (\d+)-(\d+), the scan "12-34" gives code
        // "1234".
        if(scanContent == null) return;
        var packCode = "";
        for(var pattern: this.checkExistDocumentItem.getPatterns()){
            var p = Pattern.compile(pattern.getValue());
            var matcher = p.matcher(scanContent);
            if(matcher.matches()){
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    packCode += matcher.group(i);
                }
                break;
            }
        }
        // An empty code, from no matching pattern or from a pattern without groups, is reported as
        // not found without any lookup.
        var pack = packCode.equals("") ? null : CheckExistDocumentItemPack.getRecursiveCheckExistDocumentItemPack(this.checkExistDocumentItem.getPacks(), packCode);
        if(pack == null) {
            Toast.makeText(getActivity(), "Упаковка не найдена", Toast.LENGTH_LONG).show();
            return;
        }
        // A pack that is already marked is left unchanged, and the user is only told it was
        // scanned before.
        if(pack.getIsExist())
        {
            Toast.makeText(getActivity(), "Упаковка отсканирована ранее", Toast.LENGTH_LONG).show();
            return;
        }
        pack.updateRecursiveChecked(true);
        RefreshItemsAndTotal();
        Toast.makeText(getActivity(), "Упаковка добавлена", Toast.LENGTH_LONG).show();
    }
}
