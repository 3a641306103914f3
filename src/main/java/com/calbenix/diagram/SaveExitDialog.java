/*
 * Asks the user what to do with unsaved documents before exiting, then reports completion through
 * Handler.onSaveExitFinish. The constructor counts unsaved documents with and without a valid
 * backing file and picks the prompt and button labels, or calls the handler at once when nothing
 * is unsaved. onCreateDialog lists the unsaved titles. onClick saves every backed document, opens
 * a FileBrowseFragment for a single unbacked one, or discards. A path chosen in the browser comes
 * back through onFileBrowserAction, which saves the document there.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class SaveExitDialog extends DialogFragment
        implements DialogInterface.OnClickListener, FileBrowseFragment.Handler
{
    public interface Handler {void onSaveExitFinish();}
    /**
     * Shared by all instances: each go call takes the current value and advances it, so ids start
     * at 1 and don't repeat while the class stays loaded.
     */
    private static int nextId = 1;
    protected Handler handler = null;
    protected int id = -1;

    private int msg = -1;
    private int saveTxt = -1;
    private int discardTxt = -1;
    /**
     * Index into DiagramApp.documents of the single unsaved document without a file. It stays -1
     * unless exactly one document needs Save As and none have a file.
     */
    private int doSaveAs = -1;
    /**
     * Set when the positive button is labelled cancel; pressing it then saves nothing and calls no
     * handler.
     */
    private boolean doReturn = false;

    /**
     * Example: two unsaved documents, only one of them with a file, give numSave 1 and numSaveAs
     * 1. That reaches the last branch: the mixed message, a cancel button and discard all.
     */
    public SaveExitDialog(Handler handler )
    {
        this.handler = handler;
        DocumentManager dm = DiagramApp.documents;
        int numSaveAs = 0;
        int toSaveAs = -1;
        int numSave = 0;
        for (int i=0;i<dm.count();i++) //what needs to be saved?
        {
            if (!dm.get(i).history.isSaved())
            {
                if(dm.get(i).hasValidBackingFile())
                {
                    numSave += 1;
                }
                else
                {
                    numSaveAs += 1 ;
                    toSaveAs = i;
                }
            }
        }
        if(numSave == 0 && numSaveAs == 0) //no outstanding edits, no save required
        {
            // The handler runs from inside the constructor, before the dialog is ever shown.
            handler.onSaveExitFinish();
        }
        else if(numSave == 0) // no outstanding edits on open path
        {
            if(numSaveAs == 1) //one unsaved (Save As)
            {
                doSaveAs = toSaveAs;
                msg = R.string.save_one_confirm;
                saveTxt = R.string.save_as;
                discardTxt = R.string.discard;
            }
            else //multiple Unsaved (Save As)
            {
                msg = R.string.save_mixed;
                saveTxt = R.string.cancel;
                discardTxt = R.string.discard_all;
                doReturn = true;
            }
        }
        else if(numSaveAs == 0) //all have paths
        {
            if(numSave == 1) //only one to be saved
            {
                msg = R.string.save_one_confirm;
                saveTxt = R.string.save;
                discardTxt = R.string.discard;
            }
            else //many to be saved
            {
                msg = R.string.save_multiple;
                saveTxt = R.string.save_all;
                discardTxt = R.string.discard_all;
            }
        }
        else //some have paths, some don't
        {
            msg = R.string.save_mixed;
            saveTxt = R.string.cancel;
            discardTxt = R.string.discard_all;
            doReturn = true;
        }

    }


    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        String msg = "";
        DocumentManager dm = DiagramApp.documents;
        for (int i=0;i<dm.count();i++) {
            if (!dm.get(i).history.isSaved()) // needs to be saved
            {
                if (msg.length() > 0) msg += ", "; //list them if an addition is appended
                msg += dm.get(i).getTitle();
            }
        }
        // this.msg is the resource id chosen in the constructor. The local msg shadows it and
        // holds the joined titles, e.g. "A, B".
        msg = getResources().getString(this.msg) + "  -  " + msg; //prompt followed by the list of unsaved documents
        b.setMessage(msg)
                .setPositiveButton( saveTxt, this )
                .setNegativeButton( discardTxt, this )
                .setCancelable(true)
                .setOnCancelListener(this)
                ;


        return b.create();
    }

    public int go(FragmentManager fragmentManager, String tag) {
        id = nextId; //get a unique id for this dialog
        nextId++;
        show(fragmentManager, tag); //TODO show ourself in the parent's activity
        return id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(handler != null)
        {
            if(which == Dialog.BUTTON_POSITIVE) // 'yes' save
            {
                if(doSaveAs >=0)
                {
                    FileBrowseFragment fbf = new FileBrowseFragment.Builder(getActivity())
                            .setSaveMode(true)
                            .setPath(getResources().getString(R.string.unnamed))
                            .setMoreButtonVisible(false)
                            .setTitle(R.string.save_as)
                            .setOkText(R.string.save)
                            .buildFragment()
                            .setHandler(this);
                    getFragmentManager().beginTransaction()
                            .addToBackStack(null) //make the add undoable via the back button
                            .replace(R.id.container, fbf)
                            .commit();
                    getActivity().setTitle(R.string.save);
                    // The handler isn't called here; it runs later from onFileBrowserAction once
                    // the save succeeds.
                    dismiss();
                }
                else if (!doReturn)
                {
                    DocumentManager dm = DiagramApp.documents;
                    boolean errored = false;
                    // A save error doesn't stop the loop: each failing document shows its own
                    // error, and the handler is skipped if any of them failed.
                    for (int i = 0; i < dm.count(); i++) //what needs to be saved?
                    {
                        if (!dm.get(i).history.isSaved())
                        {
                            if (dm.get(i).hasValidBackingFile())
                            {
                                int error = dm.get(i).save( null );
                                if(error != 0)
                                {
                                    errored=true;
                                    MessageDialog.error(getActivity(), error);
                                    dismiss();
                                }
                            }
                        }
                    }
                    if(!errored)
                        handler.onSaveExitFinish();
                }

            }
            else
            {
                // The negative button means discard, so the handler is called with nothing saved.
                handler.onSaveExitFinish();
            }
        }
        // Reached for every button, including the doReturn case, which otherwise does nothing.
        dismiss();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The dialog doesn't outlive a pause of its host, and the handler isn't called on this
        // path.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The action type is ignored: any action with a non-empty path saves the Save As document
     * there, while a null or empty path does nothing. Errors are shown on the browser's activity,
     * because this dialog has already been dismissed.
     */
    @Override public void onFileBrowserAction(
            FileBrowseFragment f, FileBrowseFragment.ActionType type) {
        String path = f.getFilePath();
        if(path != null && path.length() >= 1)
        {
            int error = DiagramApp.documents.get(doSaveAs).save(path);
            if(error != 0)
                MessageDialog.error(f.getActivity(), error);
            else
                handler.onSaveExitFinish();
        }
    }
}
