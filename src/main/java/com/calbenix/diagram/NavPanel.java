/*
 * Drawer panel that lists open documents and drives opening, creating, saving, closing and
 * deleting them through DiagramApp.documents. refresh rebuilds the title list in manager order, so
 * a row position doubles as the document id used by select, updateTitles and each row's
 * NavMenuButton. The openDiagram variants, showNew and the file-browser handler all call the
 * manager, then refresh and select, which swaps in a new diagram fragment on the parent activity.
 * Most actions use parent, so setParent must be called before the panel is used. closeDocument is
 * the common end point of close, delete and save-and-close.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calbenix.diagram.DocumentManager.OpenMode;
import com.calbenix.diagram.widget.NavMenuButton;

import java.io.InputStream;
import java.util.ArrayList;

public class NavPanel extends RelativeLayout
    implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener,
    NavMenuButton.OnItemPickedListener {

  ListView listView;
  Button newBut;
  Button openBut;

  /**
   * Backing list of the adapter; index i holds the title of the manager's document i.
   */
  ArrayList<String> docList;
  DocumentAdapter listAdapter;

  FdiaActivity parent;

  public NavPanel(Context context) {
    super(context);
    init(context);
  }

  public NavPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public NavPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void setParent(FdiaActivity par) {
    this.parent = par;
  }


  public void init(Context ctx) {
    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.nav_panel, this, true);
    listView = (ListView) findViewById(R.id.navlist);
    newBut = (Button) findViewById(R.id.newbut);
    openBut = (Button) findViewById(R.id.openbut);

    docList = new ArrayList<String>();
    docList.clear();
    listAdapter = new DocumentAdapter(ctx, docList);
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    openBut.setOnClickListener(this);
    newBut.setOnClickListener(this);

    // Fills the list at construction, so the manager must already be usable when the view is
    // inflated.
    refresh();
  }

  /**
   * Changes only the current document's row. It relies on the list still matching the manager's
   * order, so callers that change the document count use refresh instead.
   */
  public void updateTitles() {
    docList.set(DiagramApp.documents.getCurrentId(), DiagramApp.documents.getCurrent().getTitle());
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Clears and re-adds every title so list positions match manager ids again after documents are
   * added or removed.
   */
  private void refresh() {
    listAdapter.clear();
    DocumentManager dm = DiagramApp.documents;
    for (int i = 0; i < dm.count(); i++) {
      listAdapter.add(dm.get(i).getTitle());
    }
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
    return false;
  }

  public boolean openDiagram(String path) {
    return openDiagram(path, null, OpenMode.OPEN);
  }

  public boolean openDiagram(InputStream strm) {
    return openDiagram(null, strm, OpenMode.OPEN);
  }

  private boolean openDiagram(String path, InputStream strm, OpenMode mode) {
    return openDiagram(path, strm, mode, false);
  }

  /**
   * OPEN and OPEN_STYLES create or return a document id, where a negative id means failure. The
   * APPEND variants merge into the current document and leave docId at -1. Returns docId >= 0.
   */
  private boolean openDiagram(String path, InputStream strm, OpenMode mode, boolean fromPreset) {
    boolean newfile = false;
    DocumentManager dm = DiagramApp.documents;
    int docId = -1;
    // Compared with the count after opening: newfile is true only if the manager grew, e.g. 3 ->
    // 4; if an existing id comes back, the count stays the same.
    int origCount = dm.count();
    switch (mode) {
      case OPEN:
        docId = dm.openDiagram(path, strm);
        break;
      case OPEN_STYLES:
        // For a preset, path carries the preset name picked in the browser's create area rather
        // than a file path.
        if( fromPreset) docId = dm.newDiagramFromPreset(path);
        else docId = dm.newDiagram(path);
        break;
      case APPEND:
        dm.appendDiagram(path, false, false);
        break;
      case APPEND_STYLES:
        dm.appendDiagram(path, true, false);
        break;
      case REPLACE_STYLES:
        dm.appendDiagram(path, true, true);
        break;
    }

    if (mode == OpenMode.OPEN || mode == OpenMode.OPEN_STYLES) {
      if (docId < 0) {
        MessageDialog.error(NavPanel.this.parent, R.string.error_open);
      } else {
        refresh();
        newfile = origCount != dm.count();
        select(docId, newfile, true);
      }
    } else {
      // Append modes changed the current document in place, so its title is refreshed and it is
      // force-selected so the merged content gets a new fragment.
      updateTitles();
      select(dm.getCurrentId(), newfile, true);
    }
    return docId >= 0;
  }

  public void select(int id) {
    select(id, false, false);
  }

  public void forceSelect(int id) {
    select(id, false, true);
  }

  /**
   * Negative or out-of-range ids do nothing at all, not even close the drawers. Unforced selection
   * of the document already shown just unwinds the back stack to its diagram. Forced selection, or
   * a different id, rebuilds the diagram fragment. The final notify repaints the row highlight for
   * the new current document.
   */
  private void select(int id, boolean newfile, boolean force) {
    if (id >= 0) {
      DocumentManager dm = DiagramApp.documents;
      if (dm.count() > id) {
        // Already in current doc?
        if (!force && DiagramApp.documents.getCurrentId() == id && parent.hasBackStack()) {
          parent.resetBackStack();
        } else if (force || DiagramApp.documents.getCurrentId() != id) {
          dm.setCurrent(id);
          // The back stack is reset before loading so the new diagram becomes the root fragment,
          // tagged "Diagram" for currentDiagramFragment.
          DiagramFragment df = DiagramApp.appContext.newDiagramFragment(newfile);
          parent.resetBackStack();
          parent.loadFragment(df, "Diagram", false, false);
          parent.setTitle(dm.get(id).getTitle());

          // Show tutorial page for when viewing a doc.
          TutorialDialog.manager.launch(1, parent);
        }
        parent.mMainLayout.closeDrawers();
        listAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
    select(pos);
  }

  private int currentId() {
    return DiagramApp.documents.getCurrentId();
  }

  @Override
  public boolean onMenuButtonItemPicked(int butId, int menuId) {
    boolean handled = true;

    if (menuId == R.id.close) {
      checkSaveAndClose(butId);
    } else if (menuId == R.id.delete) {
      checkAndDelete(DiagramApp.documents.getCurrentId());
    } else if (menuId == R.id.props) {
      // Document properties
      Intent i = DocPropsDialog.buildIntent(parent);
      parent.startActivityForResult(i, Constants.REQUEST_DOC_PROPS);
    } else {
      handled = false;
    }

    return handled;
  }

  /**
   * A saved document closes at once. Otherwise Discard closes without saving, Cancel does nothing,
   * and Save either saves to the existing file or, if there is none, opens a Save As browser that
   * carries docId through its aux data.
   */
  private void checkSaveAndClose(final int docId) {
    if (!DiagramApp.documents.get(docId).history.isSaved()) {
      ConfirmDialog dlg = new ConfirmDialog(
          R.string.save_confirm,
          R.string.save,
          R.string.discard, new ConfirmDialog.Handler() {

        @Override
        public void onConfirmDialogReject(DialogFragment dialog) {
          closeDocument(docId);
        }

        @Override
        public void onConfirmDialogCancel(DialogFragment dialog) {
        }

        @Override
        public void onConfirmDialogAccept(DialogFragment dialog) {
          if (!DiagramApp.documents.get(docId).hasValidBackingFile()) {
            // Prompt for title/path
            Bundle auxData = new Bundle();
            auxData.putInt("docId", docId);
            Fragment f = new FileBrowseFragment.Builder(parent)
                .setSaveMode(true)
                .setPath(getResources().getString(R.string.unnamed))
                .setMoreButtonVisible(false)
                .setTitle(R.string.save_as)
                .setOkText(R.string.save)
                .setAuxData(auxData)
                .buildFragment()
                .setHandler(saveAndCloseDocument);
            parent.loadFragment(f, "SaveAsBrowse", true, true);
            parent.mMainLayout.closeDrawers();
          } else {
            // The document is closed only after a successful save; on failure saveDiagram has
            // already shown the error and the document stays open.
            if (saveDiagram(docId, null)) { // No path==use default handling of doc path.
              closeDocument(docId);
            }
          }
        }
      });
      dlg.go(parent.getSupportFragmentManager(), "CloseSaveConfirm");
    } else {
      closeDocument(docId);
    }
  }

  private void checkAndDelete(final int docId) {
    String msgStr;

    DocumentManager.Document doc = DiagramApp.documents.get(docId);
    // The path is substituted into the $PATH$ placeholder only when a real backing file exists.
    if (doc.hasValidBackingFile() && doc.getPath() != null) {
      msgStr = parent.getResources().getString(R.string.del_dgram_path_confirm).replace("$PATH$", doc.getPath());
    } else {
      msgStr = parent.getResources().getString(R.string.del_dgram_confirm);
    }

    ConfirmDialog dlg = new ConfirmDialog(msgStr, R.string.delete, R.string.cancel,
        new ConfirmDialog.Handler() {

          @Override
          public void onConfirmDialogReject(DialogFragment dialog) {
          }

          @Override
          public void onConfirmDialogAccept(DialogFragment dialog) {
            deleteDiagram(docId);
          }

          @Override
          public void onConfirmDialogCancel(DialogFragment dialog) {
          }
        });
    dlg.go(parent.getSupportFragmentManager(), "DeleteDiagramConfirm");
  }

  /**
   * Documents with no path have nothing on disk and are just closed. A failed file delete shows a
   * toast but still culls recent files and closes the document.
   */
  private void deleteDiagram(int docId) {
    String path = DiagramApp.documents.get(docId).getPath();
    if (path == null || path.length() < 1) {
      // Unsaved document
      closeDocument(docId);
      return;
    }
    if (!FileUtils.deleteFile(path)) {
      // Error deleting file
      Toast.makeText(parent, R.string.error_del_dgram, Toast.LENGTH_LONG).show();
    }
    DiagramApp.appContext.cullBadRecentFiles();
    closeDocument(docId);
  }

  /**
   * Falls back to the current id when the browser has no aux data or no docId. If saving fails it
   * returns with the browser still open so the user can pick another path; on success, resetting
   * the back stack removes the browser before the close.
   */
  public FileBrowseFragment.Handler saveAndCloseDocument = new FileBrowseFragment.Handler() {
    @Override
    public void onFileBrowserAction(FileBrowseFragment f, FileBrowseFragment.ActionType action) {
      Bundle ad = f.getAuxData();
      int docId;
      if (ad != null) {
        docId = f.getAuxData().getInt("docId", DiagramApp.documents.getCurrentId());
      } else {
        docId = DiagramApp.documents.getCurrentId();
      }

      if (!saveDiagram(docId, f.getFilePath())) {
        return;
      }

      parent.resetBackStack();
      closeDocument(docId);
    }
  };

  /**
   * A null path saves to the document's own path. A non-zero result from save is passed directly
   * to MessageDialog.error, which elsewhere receives string resource ids. The window title changes
   * only for the current document, but the list titles are always updated.
   */
  boolean saveDiagram(int which, String path) {
    DocumentManager.Document doc = DiagramApp.documents.get(which);
    int error = doc.save(path);

    if (error != 0) {
      MessageDialog.error(parent, error);
    } else {
      if (which == currentId()) {
        parent.setTitle(
            DiagramApp.documents.get(which).getTitle());
      }
      // Update nav panel titles
      parent.mNavPanel.updateTitles();
    }
    Log.i("Save file", String.valueOf(error));
    return error == 0;
  }

  public Fragment currentFragment() {
    return parent.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  public String currentFragmentTag() {
    Fragment f = parent.getSupportFragmentManager().findFragmentById(R.id.container);
    return f == null ? null : f.getTag();
  }

  /**
   * Returns the container fragment only when it carries the "Diagram" tag given in select;
   * otherwise null.
   */
  public DiagramFragment currentDiagramFragment() {
    Fragment f = parent.getSupportFragmentManager().findFragmentById(R.id.container);
    f = f == null ? null : "Diagram".equals(f.getTag()) ? f : null;
    return (DiagramFragment) f;
  }

  public void closeDocument(int docId) {
    // Worked out before closing, because closing can change which id is current.
    boolean isCurrent = docId == DiagramApp.documents.getCurrentId();

    if (isCurrent) {
      DiagramFragment currDF = currentDiagramFragment();
      // The diagram fragment is told before the manager drops its document.
      if (currDF != null) currDF.willClose();
    }

    DiagramApp.documents.closeDocument(docId);

    // Rows now shift to the remaining documents' positions.
    refresh();

    if (isCurrent) {
      // A negative current id means nothing is left open, so the start browser is shown. Otherwise
      // selection is forced: ids are list positions, so the new current document may share the
      // closed one's id and would else be treated as already shown.
      if (DiagramApp.documents.getCurrentId() < 0) {
        showStart();
      } else {
        // If current doc changed, force diagram update.
        select(DiagramApp.documents.getCurrentId(), false, true);
      }
      parent.mMainLayout.closeDrawers();
    }
  }

  public void showOpen() {
    showOpen(false);
  }

  private void showOpen(boolean start) {
    // A second open browser is not stacked on one already shown; the drawers are just closed.
    if ("OpenBrowse".equals(currentFragmentTag())) {
      parent.mMainLayout.closeDrawers();
    } else {
      // The start variant shows the browser's create area, and it is the only case that passes
      // false as loadFragment's third flag.
      Fragment f = new FileBrowseFragment.Builder(parent)
          .setTab(0)
          .setTitle(R.string.open)
          .setOkText(R.string.open)
          .setCreateAreaVisible(start)
          .buildFragment()
          .setHandler(fileBrowserOpen);
      parent.loadFragment(f, "OpenBrowse", !start, true);
      parent.setTitle(R.string.open);
      parent.mMainLayout.closeDrawers();
    }
  }

  public void showStart() {
    showOpen(true);
  }

  public void showNew() {
    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
    LayoutInflater inflater = parent.getLayoutInflater();
    LinearLayout v = (LinearLayout) inflater.inflate(R.layout.new_dgram_dialog, null);
    final Spinner setSpin = (Spinner) v.findViewById(R.id.stylespin);
    ArrayList<String> setLst = DiagramApp.appContext.stylePresets.getNames(true);
    ArrayAdapter<String> setAdapt = new ArrayAdapter<String>(parent,
        R.layout.style_preset_spinner_item, setLst);
    setSpin.setAdapter(setAdapt);
    builder.setView(v)
        .setTitle(R.string.create_new_dgram);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        DocumentManager dm = DiagramApp.documents;
        // Builds from the preset name shown in the spinner; a negative id is a failure. On success
        // the list is rebuilt before the forced selection of the new document.
        int docId = dm.newDiagramFromPreset(setSpin.getSelectedItem().toString());
        if (docId < 0) {
          MessageDialog.error(NavPanel.this.parent, R.string.error_open);
        } else {
          refresh();
          select(docId, true, true);
        }
      }
    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.show();
    parent.mMainLayout.closeDrawers();
  }

  public void showExport() {
    showExport(false);
  }

  private void showExport(boolean share) {
    // An empty active diagram gets a toast instead of the export screen. Otherwise the export
    // starts at the current view scale, and share mode adds the file provider authority.
    if (DiagramApp.getActiveDiagram().diagram.isEmpty()) {
      Toast.makeText(parent, getResources().getString(R.string.diagram_empty), Toast.LENGTH_SHORT)
          .show();
    } else {
      ExportSetFragment.Builder esfb = new ExportSetFragment.Builder()
          .setScale(DiagramApp.getActiveDiagram().viewXform.scale());
      if (share) {
        esfb.setShare(true)
            .setProviderAuthority(Constants.FILE_PROVIDER_NAME);
      }
      ExportSetFragment esf = esfb.buildFragment();
      parent.loadFragment(esf, "ExportDiagram", true, true);
      parent.mMainLayout.closeDrawers();
    }
  }

  public void showShareExport() {
    showExport(true);
  }

  public FileBrowseFragment.Handler fileBrowserOpen = new FileBrowseFragment.Handler() {
    @Override
    public void onFileBrowserAction(final FileBrowseFragment f, FileBrowseFragment.ActionType action) {
      if (action == FileBrowseFragment.ActionType.MORE) {
        // More options...
        final boolean hasDocs = DiagramApp.documents.count() > 0;
        int sel = hasDocs ? R.array.file_modes : R.array.file_modes_fresh;
        AlertDialog.Builder builder = new AlertDialog.Builder(NavPanel.this.parent);
        builder.setItems(sel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (hasDocs) {
              switch (which) {
                case 0: // Open
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.OPEN);
                  break;
                case 1: // Open w/ styles
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.OPEN_STYLES);
                  break;
                case 2: // Append
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.APPEND);
                  break;
                case 3: // Append w/ styles
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.APPEND_STYLES);
                  break;
                case 4: // Replace w/ styles
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.REPLACE_STYLES);
                  break;
              }
            } else {
              switch (which) {
                case 0: // Open
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.OPEN);
                  break;
                case 1: // Open w/ styles
                  NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.OPEN_STYLES);
                  break;
              }
            }
          }
        });
        builder.show();
      } else if (action == FileBrowseFragment.ActionType.CREATE) {
        // Create doc
        NavPanel.this.openDiagram(f.getSelectedPreset(), null, OpenMode.OPEN_STYLES, true);
      } else {
        // Simple open.
        NavPanel.this.openDiagram(f.getFilePath(), null, OpenMode.OPEN);
      }
    }
  };

  @Override
  public void onClick(View v) {
    if (v == newBut) {
      showNew();
    } else if (v == openBut) {
      showOpen();
    }
  }

  public class DocumentAdapter extends ArrayAdapter<String> {
    public DocumentAdapter(Context ctx, ArrayList<String> vals) {
      super(ctx, R.layout.nav_row, vals);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View out = inflater.inflate(R.layout.nav_row, null);
      String t = getItem(position);

      TextView tv = (TextView) out.findViewById(R.id.txt);
      tv.setText(t);

      NavMenuButton bt = (NavMenuButton) out.findViewById(R.id.but);
      bt.setClickable(true);
      // The button is kept non-focusable so the list row itself still receives item clicks.
      bt.setFocusable(false);
      bt.setButtonId(position);
      bt.setOnItemPickedListener(NavPanel.this);
      // The current document's row gets a different menu resource and the highlight drawable.
      if (currentId() != position) {
        bt.setMenuResource(R.menu.navdoc_item);
      } else {
        bt.setMenuResource(R.menu.navdoc_item_active);
        out.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.navitem_current));
      }

      return out;
    }
  }

}
