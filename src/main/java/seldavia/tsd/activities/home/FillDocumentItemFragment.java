/*
 * Screen for filling one document item by scanning package barcodes. The item arrives as JSON in
 * the arguments or the saved state. Each accepted scan is matched against the item's patterns,
 * Base64-encoded and appended to its pack list, and RefreshItemsAndTotal rebuilds the list and the
 * per-type totals after every change. Scans come either from the camera launcher or from the
 * device scanner broadcast, which is active only between onResume and onPause. On back or toolbar
 * up, the edited item is handed back as JSON to the previous screen.
 */
package seldavia.tsd.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import seldavia.tsd.R;
import seldavia.tsd.shared.ScannerByDeviceService;
import seldavia.tsd.shared.models.DocumentPatternPack;
import seldavia.tsd.shared.models.FillDocumentItem;
import seldavia.tsd.shared.models.FillDocumentItemPack;

public class FillDocumentItemFragment extends Fragment {
    /**
     * Shared state for every handler here: added, removed or cleared packs and name edits all
     * change this object, and it is what gets serialized on back and on save.
     */
    FillDocumentItem fillDocumentItem;
    RecyclerView packsView;
    TextView itemNameTextView;
    TextView totalView;
    MaterialButton scanButton;

    /**
     * Created only on Urovo-branded devices; stays null elsewhere and is passed along as is to the
     * scanner service calls.
     */
    ScanManager mScanManager;
    /**
     * Set in onViewCreated; both back handlers read it, so they rely on the view having been
     * created.
     */
    NavController navController;

    /**
     * Camera scan path: the result contents go to HandleScanContent, and they are null when the
     * scan is cancelled.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> HandleScanContent(result.getContents()) );
    /**
     * Hardware scan path: the service extracts the barcode from the broadcast, and any failure is
     * shown as a toast instead of escaping the receiver.
     */
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = ScannerByDeviceService.getData(intent);
                HandleScanContent(data);
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.BRAND.toLowerCase().contains("urovo")) {
            mScanManager = new ScanManager();
        }

        // Поведение кнопки назад
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Hands the current item, as JSON under the key fillDocumentItem, to the screen
                // below in the back stack before leaving, so that screen receives the scans and
                // name edits made here.
                navController
                        .getPreviousBackStackEntry()
                        .getSavedStateHandle()
                        .set("fillDocumentItem", new Gson().toJson(fillDocumentItem));
                navController.navigateUp();
            }
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fill_document_item, container, false);
        // Получение элемента: from the argument, or from the state saved before the screen was made
        // anew (a rotation), so scans and name edits stay.
        fillDocumentItem = new Gson().fromJson(savedInstanceState != null && savedInstanceState.containsKey("fillDocumentItem")
                ? savedInstanceState.getString("fillDocumentItem") : getArguments().getString("fillDocumentItem"), FillDocumentItem.class);

        // Элементы
        itemNameTextView = view.findViewById(R.id.itemNameTextView);
        packsView = view.findViewById(R.id.packsView);
        totalView = view.findViewById(R.id.totalView);
        scanButton = view.findViewById(R.id.scanButton);

        // Назание элемента
        itemNameTextView.setText(fillDocumentItem.getName());
        // Заполнение списка упаковок
        RefreshItemsAndTotal();

        // Изменение названия товарной позиции
        itemNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the name back into the item, so whatever is shown is what
                // gets returned on back.
                fillDocumentItem.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Кнопка Сканировать
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service chooses the scan method from the scanner manager, which is null
                // outside Urovo devices; for the camera route it uses the launcher whose results
                // reach HandleScanContent.
                ScannerByDeviceService.onScanButtonClick(
                        getActivity(),
                        barcodeLauncher,
                        mScanManager
                );
            }
        });

        // Возвращаем view
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Главное меню приложения
        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        navController = Navigation.findNavController(view);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph())
                .setOpenableLayout(drawerLayout)
                .build();
        // Тулбар
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        // Поведение кнопки назад в тулбаре
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener replaces the one installed by setupWithNavController, which would
                // navigate up without storing the item; it does the same hand-back as the system
                // back callback.
                navController
                    .getPreviousBackStackEntry()
                    .getSavedStateHandle()
                    .set("fillDocumentItem", new Gson().toJson(fillDocumentItem));
                navController.navigateUp();
            }
        });
        // Кнопка в тулбаре
        toolbar.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();

            // Clearing swaps in a new empty list and rebuilds the adapter on it; other menu ids
            // fall through to the default handling.
            if (id == R.id.clear_scan) {
                fillDocumentItem.setPacks(new ArrayList<>());
                RefreshItemsAndTotal();
            } else {
                return super.onOptionsItemSelected(menuItem);
            }

            return true;
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is null if the view was never created, so nothing is saved then and
        // onCreateView falls back to the arguments.
        if (fillDocumentItem != null)
            outState.putString("fillDocumentItem", new Gson().toJson(fillDocumentItem));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: the receiver and scanner are active only while the screen is in
        // front, so scans made on other screens don't land in this item.
        ScannerByDeviceService.onActivityResume(
                getActivity(),
                barcodeDataReceiver,
                mScanManager
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        ScannerByDeviceService.onActivityPause(
                getActivity(),
                barcodeDataReceiver,
                mScanManager
        );
    }

    // Заполнение списка и тотала
    private void RefreshItemsAndTotal() {
        // A new adapter is built on each call rather than notifying the old one, so it always
        // reads the item's current pack list, including after clearing replaces that list.
        PackAdapter adapter = new PackAdapter(getActivity(), R.layout.fill_document_item_pack, fillDocumentItem.getPacks());
        packsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        packsView.setAdapter(adapter);
        // Разделитель добавляется один раз, иначе отступы накапливаются
        if (packsView.getItemDecorationCount() == 0) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(packsView.getContext(), DividerItemDecoration.VERTICAL);
            packsView.addItemDecoration(itemDecoration);
        }

        // Итоги
        Map<String, List<FillDocumentItemPack>> groups = fillDocumentItem.getPacks().stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        String[] totals = new String[groups.size()];
        int ind = -1;
        for (String key : groups.keySet()) {
            ind++;
            totals[ind] = String.format("%s, Отсканировано %d", key, groups.get(key).stream().count());
        }
        // The requested count uses the French number format, so 1234.5 shows as 1 234,50, followed
        // by one line per type; with no packs only the requested line remains.
        String total = String.format(Locale.FRANCE, "Затребовано %,.2f уп.\n", fillDocumentItem.getRequestCount()) + String.join("\n", totals);

        totalView.setText(total);
    }
    // Обработчик сканирования
    private void HandleScanContent(String content) {
        if (content != null) {
            // The first pattern whose regex matches the whole barcode decides the pack type;
            // matches() requires a full match, so a pattern that fits only part of the code does
            // not count.
            DocumentPatternPack pattern = Arrays.stream(fillDocumentItem.getPatterns()).filter(p->Pattern.compile(p.getValue()).matcher(content).matches()).findFirst().orElse(null);
            if(pattern==null){
                Toast.makeText(getActivity(), "Не удалось распознать штрихкод", Toast.LENGTH_LONG).show();
                return;
            }

            // Значения упаковок хранятся в Base64
            String encodedContent = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
            if (fillDocumentItem.getPacks().stream().anyMatch(p->p.getValue().equals(encodedContent))) {
                Toast.makeText(getActivity(), "Упаковка отсканирована ранее", Toast.LENGTH_LONG).show();
                return;
            }

            FillDocumentItemPack pack = new FillDocumentItemPack();
            pack.setType(pattern.getType());
            pack.setValue(encodedContent);
            fillDocumentItem.getPacks().add(pack);

            Toast.makeText(getActivity(), "Упаковка добавлена", Toast.LENGTH_LONG).show();

            RefreshItemsAndTotal();
        } else {
            // A null content, such as a cancelled camera scan, adds nothing and only redraws the
            // list.
            RefreshItemsAndTotal();
        }
    }

    // Адаптер для списка
    private class PackAdapter extends RecyclerView.Adapter<PackAdapter.ViewHolder> {
        private LayoutInflater inflater;
        private List<FillDocumentItemPack> packs;
        private int layout;

        public PackAdapter(Context context, int resource, List<FillDocumentItemPack> packs) {
            this.packs = packs;
            this.layout = resource;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public PackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(layout, parent, false);
            return new PackAdapter.ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(PackAdapter.ViewHolder holder, int position) {
            FillDocumentItemPack pack = packs.get(position);
            // Reverses the Base64 step of HandleScanContent so the raw barcode text is shown.
            holder.packValueView.setText(new String(Base64.decode(pack.getValue().getBytes(), Base64.NO_WRAP)));

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this bound pack from the item and rebuilds the list and totals, so
                    // the count for its type drops at once.
                    fillDocumentItem.getPacks().remove(pack);
                    RefreshItemsAndTotal();
                }
            });
        }
        @Override
        public int getItemCount() {
            return packs.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            final TextView packValueView;
            final MaterialButton deleteButton;
            ViewHolder(View view){
                super(view);
                packValueView = view.findViewById(R.id.packValueView);
                deleteButton = view.findViewById(R.id.deleteButton);
            }
        }
    }
}
