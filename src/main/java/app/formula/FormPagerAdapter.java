/*
 * Supplies a fragment pager with pages built from two parallel lists, one of page views and one of
 * titles, and wraps each view in a DialogHostFragment when the pager asks for it. Pages are added
 * or replaced through addTab, addTabAt and updateTab. Titles whose pages need rebuilding are
 * queued in dirtyTitles, and getItemPosition clears each queued title once, so
 * notifyDataSetChanged recreates only those pages.
 */
package app.formula;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialog.DialogHostFragment;

import java.util.ArrayList;

public class FormPagerAdapter extends FragmentStatePagerAdapter {
  public ArrayList<View> views = new ArrayList<View>();
  public ArrayList<String> titles = new ArrayList<String>();
  public ArrayList<String> dirtyTitles = new ArrayList<String>();
  public Context context = null;
  public DialogHostFragment.DialogListener callback = null;
  
  public FormPagerAdapter(FragmentManager fm, Context c, DialogHostFragment.DialogListener listener) {
    super(fm);
    context = c;
    callback = listener;
  }
  
  @Override
  public Parcelable saveState() { return null; }

  @Override
  public int getCount() {
    return views.size();
  }

  @Override
  public int getItemPosition(Object object) {
    DialogHostFragment f = (DialogHostFragment) object;
    // The view tag is the page title set by addTabAt or updateTab, so it can be matched against
    // dirtyTitles.
    String fragment_tag = f.getView().getTag().toString();

    if (dirtyTitles.contains(fragment_tag)) {
      // Removing the title means each marking forces only one recreation.
      dirtyTitles.remove(fragment_tag);
      // -2 marks the page as changed so that it is recreated.
      return POSITION_NONE;
    } else {
      return super.getItemPosition(object);
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  @Override
  public Fragment getItem(int position) {
    DialogHostFragment fragment = DialogHostFragment.newInstance(titles.get(position));
    fragment.setView(views.get(position), context);
    fragment.setDialogListener(callback);
    
    return fragment;
  }

  public int addTab(View root, String tag) {
    int position = views.size();
    addTabAt(root, tag, position);
    return position;
  }
  
  public int addTabAt(View root, String tag, int position) {
    root.setTag(tag);
    views.add(position, root);
    titles.add(position, tag);
    // Every later page shifts up one index. For example, inserting at 1 among three tabs marks the
    // old tabs 1 and 2, now at 2 and 3, as dirty.
    for (int i = position + 1; i < titles.size(); i++) {
      if (!dirtyTitles.contains(titles.get(i))) {
        dirtyTitles.add(titles.get(i));
      }
    }
    return position;
  }
  
  public int indexOfTitle(String title) {
    // With duplicate titles the last matching index is returned, and -1 when the title is absent.
    return titles.lastIndexOf(title);
  }
  
  public String getTitle(int index) {
    return titles.get(index);
  }
  
  public void updateTab(View root, int position) {
    String title = titles.get(position);
    root.setTag(title);
    views.set(position, root);

    if (!dirtyTitles.contains(title)) {
      dirtyTitles.add(title);
    }
    notifyDataSetChanged(); // Notify listener
  }
}
