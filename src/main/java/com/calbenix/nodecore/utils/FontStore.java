/*
 * Keeps a process-wide list of font packs, each holding four typefaces indexed by the BOLD and
 * ITALIC flag bits: 0 regular, 1 bold, 2 italic, 3 bold italic. staticInit must run first. It
 * stores the context that file-backed packs use to open font files, and it appends the platform
 * default pack, so one call at startup makes that pack id 0. A pack's id is its position in the
 * list, returned by addFontPack and found by name through getId, and no method here removes packs.
 */
package com.calbenix.nodecore.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.calbenix.nodecore.R;

import java.util.ArrayList;

public class FontStore
{
	public static int BOLD = 1;
	public static int ITALIC = 2;

	private static Context context;
	public static String DEFAULT_NAME;

	public static ArrayList<FontPack> fontPacks = new ArrayList<FontPack>();

	public static void staticInit(Context ctx)
	{
		context = ctx;
		DEFAULT_NAME = context.getResources().getString(R.string._default);
		fontPacks.add(new FontPack(DEFAULT_NAME, Typeface.DEFAULT, Typeface.DEFAULT_BOLD));
	}

	public static Context getContext() { return context; }

	/**
	 * Linear search by exact name that returns the first match, or -1 when absent; callers must
	 * check for -1 before getFontPack or getTypeface, since ArrayList.get throws on a negative
	 * index.
	 */
	public static int getId(String name)
	{
		for (int i = 0; i < fontPacks.size(); i++)
			if (fontPacks.get(i).name.equals(name))
				return i;
		return -1;
	}

	public static FontPack getFontPack(int id)
	{
		return fontPacks.get(id);
	}

	public static Typeface getTypeface(int id, int flags)
	{
		return fontPacks.get(id).getTypeface(flags);
	}

	public static int addFontPack(FontPack f)
	{
		fontPacks.add(f);
		return fontPacks.size()-1;
	}

	public static class FontPack
	{
		String name = "";
		/**
		 * Marks variants that were chosen explicitly; unset slots hold a fallback copied from
		 * another slot and are refreshed when the variant they derive from changes.
		 */
		boolean[] isSet;
		Typeface[] types;
		ResourcePath[] sources;

		public FontPack(FontPack src)
		{
			isSet = new boolean[4];
			types = new Typeface[4];
			sources = new ResourcePath[4];
			this.copyFrom(src);
		}

		public FontPack(String name, Typeface typeface)
		{
			isSet = new boolean[4];
			types = new Typeface[4];
			sources = new ResourcePath[4];
			this.init(name, typeface);
			isSet[1] = false;
		}

		public FontPack(String name, Typeface typeface, Typeface bold)
		{
			isSet = new boolean[4];
			types = new Typeface[4];
			sources = new ResourcePath[4];
			this.init(name, typeface, bold);
		}

		public FontPack(String name, ResourcePath ttf)
		{
			isSet = new boolean[4];
			types = new Typeface[4];
			sources = new ResourcePath[4];
			ResourcePath.FileHandle fh = ttf.asFile(FontStore.getContext());
			try
			{
				init(name, Typeface.createFromFile(fh.getFile()));
			}
			finally
			{
				fh.release();
			}
			sources[0] = ttf;
		}

		public void copyFrom(FontPack src)
		{
			name = src.name;
			System.arraycopy(src.isSet, 0, isSet, 0, 4);
			System.arraycopy(src.types, 0, types, 0, 4);
			System.arraycopy(src.sources, 0, sources, 0, 4);
		}

		private void init(String name, Typeface typeface)
		{
			this.init(name, typeface, typeface);
			isSet[1] = false;
		}

		private void init(String name, Typeface typeface, Typeface bold)
		{
			this.name = name;
			types[0] = Typeface.create(typeface, Typeface.NORMAL);
			isSet[0] = true;
			types[1] = Typeface.create(bold, Typeface.BOLD);
			isSet[1] = true;
			types[2] = types[0];
			types[3] = types[1];
		}

		public void setVariant(int flags, Typeface typeface)
		{
			int tflags = ((FontStore.BOLD & flags) == 0 ? Typeface.NORMAL : Typeface.BOLD);
			types[flags] = Typeface.create(typeface, tflags);
			isSet[flags] = true;
			sources[flags] = null;
			// Setting regular refreshes each unset dependent: bold becomes a bold style of the new
			// face, italic becomes the face itself, and bold italic copies bold, but only while
			// bold is also unset. Setting bold refreshes an unset bold italic, and italic slots
			// trigger nothing.
			if (flags == 0)
			{
				if (!isSet[1])
					types[1] = Typeface.create(typeface, Typeface.BOLD);
				if (!isSet[2])
					types[2] = typeface;
				if (!isSet[3] && !isSet[1])
					types[3] = types[1];
			}
			else if (flags == 1)
			{
				if (!isSet[3])
					types[3] = types[1];
			}
		}

		public void setVariant(int flags, ResourcePath ttf)
		{
			ResourcePath.FileHandle fh = ttf.asFile(FontStore.getContext());
			try
			{
				this.setVariant(flags, Typeface.createFromFile(fh.getFile()));
			}
			finally
			{
				fh.release();
			}
			// Assigned after the call, because that call clears sources[flags].
			sources[flags] = ttf;
		}

		public void setName(String name) { this.name = name; }

		public String getName() { return name; }
		public Typeface getTypeface(int flags) { return types[flags]; }
		public ResourcePath getResourcePath(int flags) { return sources[flags]; }
	}
}
