/*
 * Loads images lazily as mipmap pyramids and draws each at a resolution that fits its target
 * rectangle. An Image first reads only its bounds to size its levels. At draw time getLevelFor
 * picks a level; in interactive mode it queues missing levels on a shared Loader worker and
 * returns a coarser loaded level or a placeholder meanwhile. Decoded levels go into a static LRU
 * cache sized in KiB, whose removal callback recycles the bitmap and resets the level so it is
 * reloaded later. In non-interactive mode levels are decoded synchronously, bypass the cache and
 * are recycled after one draw. Each ImageStore instance deduplicates images by path, while the
 * cache and loader are static and shared by all instances.
 */
package com.calbenix.nodecore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.R;
import com.calbenix.nodecore.io.FileIO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

public class ImageStore
{
	public static final int MIPMAP_THRESHOLD = 30;

	/**
	 * Pixel-count cap, 360000, for the finest level used while not saving; see calcMaxLevel.
	 */
	public static int MAX_IMG_DISPLAY_RES = 600*600;
	private static Bitmap PLACEHOLDER = null;
	private static Bitmap NOIMAGE = null;
	private static Boolean interactive = true;

	private static long lastMemWarning = 0;
	public static boolean makeMemWarning = false;
	private static final int WARNING_TOAST_TIMEOUT = 5000;

	public static void staticInit(Context ctx)
	{
		PLACEHOLDER = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.imgload);
		NOIMAGE = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.noimg);
	}

	public static void setInteractive(boolean yes)
	{
		// Turning interactive mode off empties the shared cache, so later draws decode directly
		// and own their bitmaps.
		interactive = yes;
		if (!interactive)
			bitmapCache.evictAll();
	}

	protected static String buildEmbedPath(Image img)
	{
		return "img_"+img.id;
	}

	protected static String buildRefName(Image img)
	{
		return "img_"+img.id;
	}

	public static class MipMapLevel
	{
		public Bitmap data = null;
		/**
		 * loadState is 0 when idle or unloaded, 1 once a decode is claimed, and 2 once the bitmap
		 * is present; minim is the shorter side divided by 2^level.
		 */
		public int loadState;
		public int minim;

		public MipMapLevel(int val)
		{
			data = null;
			minim = val;
			loadState = 0;
		}
	};

	public static class Image
	{
		/**
		 * Static counter, so ids are unique across every store in the process.
		 */
		private static int nextId = 0;
		private static Paint tmpPaint = new Paint();

		public boolean loaded = false;
		public Loader loader = null;
		ResourcePath _path = null;
		public String mimeType = null;
		private boolean valid = false;
		private int w = 10, h = 10;
		private float aspect = 1.0f;
		MipMapLevel[] _mipmap = null;
		public int id;

		public Image(Image src, Loader loader, boolean process)
		{
			_path = src._path;
			valid = false;
			this.id = nextId++;
			this.loader = loader;
			if (process)
				this.process();
		}

		public Image(ResourcePath path, Loader loader, boolean process)
		{
			_path = path;
			valid = false;
			this.id = nextId++;
			this.loader = loader;
			if (process)
				this.process();
		}

		private void process()
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			this.decode(options, true);
			if (valid)
			{
				h = options.outHeight;
				w = options.outWidth;
				mimeType = options.outMimeType;

				if (h < 1 || w < 1)
				{
					this.valid = false;
					return;
				}

				aspect = w / (float)h;

				int maxDim = (h > w ? h : w);
				int minDim = (h > w ? w : h);

				int numLvls = 1;
				// Levels are added while the longer side, halved once per level, still exceeds 30.
				// Example 200x100: 200, 100 and 50 exceed 30 and 25 does not, giving four levels
				// with minim 100, 50, 25 and 12.
				while ((maxDim / (1 << (numLvls-1))) > MIPMAP_THRESHOLD)
					numLvls++;

				this._mipmap = new MipMapLevel[numLvls];

				for (int i = 0; i < numLvls; i++)
					this._mipmap[i] = new MipMapLevel(minDim / (1 << i));
			}
		}

		/**
		 * With validity true the image is marked valid before reading and made invalid again if
		 * the stream is null; with validity false the flag is left unchanged. Under
		 * inJustDecodeBounds the returned bitmap is null, but opts receives the size and MIME
		 * type.
		 */
		public Bitmap decode(BitmapFactory.Options opts, boolean validity)
		{
			Bitmap out = null;

			valid = valid || validity;
			InputStream strm = _path.getInputStream();
			if (strm != null)
			{
				try { out = BitmapFactory.decodeStream(strm, null, opts); }
				finally { try { strm.close(); } catch (IOException e) { Log.e("decode", "exception", e); } }
			}
			else
				valid = (!valid ? false : (!validity));

			return out;
		}

		private void loadLevel(int i, boolean skipCache)
		{
			MipMapLevel mmLvl = _mipmap[i];
			boolean alreadyLoading = false;
			// Claiming the level under its own lock lets only one caller decode it; the others
			// return at once.
			synchronized (mmLvl)
			{
				if (mmLvl.loadState > 0)
					alreadyLoading = true;
				else
					mmLvl.loadState = 1;
			}

			if (alreadyLoading)
				return;

			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2^i halves both sides once per level.
				options.inSampleSize = 1 << i;
				Bitmap b = this.decode(options, false);
				// A null decode leaves loadState at 1; getLevelFor resets it to 0 before queueing
				// the level again.
				if (b != null)
				{
					mmLvl.data = b;
					mmLvl.loadState = 2;
					if (!skipCache)
						putInCache(this, i, b);
				}
			}
			catch (OutOfMemoryError e)
			{
				// The warning flag is raised at most once per 5000 ms, or on every failure while
				// saving. The level is cleared so a later draw can retry, and non-interactive
				// callers get the error rethrown.
				long currTime = System.currentTimeMillis();
				if (lastMemWarning + WARNING_TOAST_TIMEOUT < currTime || FileIO.saving)
				{
					makeMemWarning = true;
					lastMemWarning = currTime;
				}
				mmLvl.loadState = 0;
				if (mmLvl.data != null)
					mmLvl.data.recycle();
				mmLvl.data = null;

				if (!interactive)
					throw new OutOfMemoryError("Not enough memory to load image level");
			}
		}

		/**
		 * Returns the finest level allowed: 0 while saving, otherwise the first level whose pixel
		 * count (w*h divided by 4 per level) is below the cap. Example 1200x1200: 1440000, then
		 * 360000, which is not below the cap, then 90000, so level 2.
		 */
		private int calcMaxLevel()
		{
			if (FileIO.saving)
				return 0;
			int currSz = this.w * this.h;
			for (int i = 0; i < _mipmap.length; i++)
			{
				if (currSz < MAX_IMG_DISPLAY_RES)
					return i;
				currSz /= 4;
			}
			return _mipmap.length - 1;
		}

		public Bitmap getLevelFor(RectF rect)
		{
			int maxDim = (int)Math.max(rect.width(), rect.height());

			int best = 0;
			int bestLoaded = -1;
			int start = this.calcMaxLevel()+1;
			// Scans from one past the finest allowed level. best becomes the first level whose
			// shorter side is below the rect's longer side and is then stepped back one level, so
			// its shorter side normally covers the rect. Example: minim 100, 50, 25, 12, a 60 px
			// rect and max level 0; level 1 matches, so level 0 is used. With no match the
			// coarsest level is chosen. bestLoaded ends as the coarsest loaded level scanned.
			for (int i = start; i < _mipmap.length; i++)
			{
				if (_mipmap[i].loadState == 2)
					bestLoaded = i;
				if (maxDim > _mipmap[i].minim)
				{
					if (best < 1)
						best = i;
					if (bestLoaded < 0 && _mipmap[i].loadState == 2)
						bestLoaded = i;
				}
			}
			if (best < 1)
				best = _mipmap.length;
			best -= 1;

			Bitmap data;
			// The level is decoded without the cache and then detached, so the caller owns the
			// bitmap and draw recycles it.
			if (!interactive)
			{
				this.loadLevel(best, true);
				data = _mipmap[best].data;
				_mipmap[best].loadState = 0;
				_mipmap[best].data = null;
			}
			else
			{
				// Missing or recycled data means the level was evicted or never loaded, so it is
				// reset and queued; meanwhile the coarsest loaded level or the placeholder is
				// returned.
				if (_mipmap[best].data == null || _mipmap[best].data.isRecycled())
				{
					_mipmap[best].data = null;
					_mipmap[best].loadState = 0;
					loader.load(this, best);
					data = (bestLoaded < 0 ? PLACEHOLDER : _mipmap[bestLoaded].data);
				}
				else
				{
					// touch the cache entry so it stays recently used
					getFromCache(this, best);
					if (_mipmap[best].data == null) throw new RuntimeException("bad img");
					data = _mipmap[best].data;
				}
			}

			return data;
		}

		public String getBaseName()
		{
			return this._path.getBaseName();
		}

		public ResourcePath getPath()
		{
			return this._path;
		}

		public String getRefName()
		{
			return buildRefName(this);
		}

		public boolean isEmbedded()
		{
			return this._path.getSource() == 1;
		}

		public boolean isSoftEmbedded()
		{
			return this._path.getZipFile() == null;
		}

		public boolean isValid()
		{
			return valid;
		}

		public int getId()
		{
			return id;
		}

		public void setPath(ResourcePath path)
		{
			this._path = path;
			this.process();
		}

		public int width() { return this.w; }
		public int height() { return this.h; }
		public float aspect() { return this.aspect; }
		public int numLevels() { return this._mipmap.length; }

		public void refresh()
		{
			removeFromCache(this);
		}

		/**
		 * Embedding points the path at the ref name with no zip file and keeps the backing path;
		 * un-embedding points it back at the backing path alone. process is not rerun.
		 */
		public void setEmbedded(boolean yes)
		{
			if (yes != this.isEmbedded())
			{
				if (yes)
					_path = new ResourcePath((ZipFile)null, this.getRefName(), _path.getBackingPath());
				else
					_path = new ResourcePath(_path.getBackingPath());
			}
		}

		public synchronized void draw(Canvas canvas, RectF rect)
		{
			Bitmap bmp;
			if (valid)
				bmp = this.getLevelFor(rect);
			else
			{
				if (!interactive)
					return;
				bmp = NOIMAGE;
			}
			if (bmp == null)
				return;

			tmpPaint = new Paint();
			if (DiagramView.performance.AA)
			{
				tmpPaint.setAntiAlias(true);
				tmpPaint.setFilterBitmap(true);
				tmpPaint.setDither(true);
			}
			else
			{
				tmpPaint.setAntiAlias(false);
				tmpPaint.setFilterBitmap(false);
				tmpPaint.setDither(false);
			}
			canvas.drawBitmap(bmp, null, rect, tmpPaint);

			// This bitmap came from the synchronous path and is detached from its level, so it is
			// freed here; NOIMAGE never gets here because invalid images return early when not
			// interactive.
			if (!interactive)
				bmp.recycle();
		}

		/**
		 * Frees each level's bitmap without removing its cache entry; when that entry is later
		 * removed, the callback finds null data and recycles nothing.
		 */
		public void recycle()
		{
			for (int i = 0; i < _mipmap.length; i++)
			{
				if (_mipmap[i].data != null)
					_mipmap[i].data.recycle();
				_mipmap[i].data = null;
				_mipmap[i].loadState = 0;
			}
		}
	};

	/**
	 * Sets the callback on the static loader, so it applies to every store and runs on the worker
	 * thread.
	 */
	public void setOnImageLoaded(OnImageLoad callback) { loader.setOnImageLoad(callback); }

	public ArrayList<Image> imgs = new ArrayList<Image>();
	HashMap<ResourcePath, Image> pathMap = new HashMap<ResourcePath, Image>();

	private static BitmapCache bitmapCache = null;
	protected static Loader loader = null;

	public static class BitmapCache extends LruCache<ImgLevel, Bitmap>
	{
		public BitmapCache(int maxSize)
		{
			super(maxSize);
		}

		@Override
		public void entryRemoved(boolean evicted, ImgLevel key, Bitmap oldValue, Bitmap newValue)
		{
			Bitmap toRecyc;
			// Eviction recycles the level's bitmap and resets its state, so the next getLevelFor
			// queues a reload. It locks the image, as draw() does, and then the same object as
			// loadLevel.
			synchronized (key.img)
			{
				synchronized (key.img._mipmap[key.level])
				{
					key.img._mipmap[key.level].loadState = 0;
					toRecyc = key.img._mipmap[key.level].data;
					key.img._mipmap[key.level].data = null;
				}
				if (toRecyc != null)
					toRecyc.recycle();
			}
		}

		@Override
		protected int sizeOf(ImgLevel key, Bitmap bitmap)
		{
			// Measured in KiB to match the capacity computed in the constructor.
			return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
		}
	}

	private static Boolean cacheLocked = false;

	private static void lockCache(boolean yes)
	{
		synchronized (bitmapCache)
		{
			if (cacheLocked != yes)
			{
				cacheLocked = yes;
				if (!cacheLocked)
					cacheLocked.notifyAll();
			}
		}
	}

	private static void putInCache(Image img, int imgLvl, Bitmap bitmap)
	{
		if (cacheLocked)
		{
			try { cacheLocked.wait(); } catch (InterruptedException e) { Log.e("ImageStore.clearCache", "interrupted", e); }
		}
		bitmapCache.put(new ImgLevel(img, imgLvl), bitmap);
	}

	private static Bitmap getFromCache(Image img, int imgLvl)
	{
		return bitmapCache.get(new ImgLevel(img, imgLvl));
	}

	private static void removeFromCache(Image img)
	{
		if (cacheLocked)
		{
			try { cacheLocked.wait(); } catch (InterruptedException e) { Log.e("ImageStore.clearCache", "interrupted", e); }
		}
		for (int i = 0; i < img._mipmap.length; i++)
		{
			// Only levels that were claimed or loaded can have entries, so the others are skipped.
			if (img._mipmap[i].loadState > 0)
				bitmapCache.remove(new ImgLevel(img, i));
		}
	}

	public ImageStore()
	{
		if (bitmapCache == null)
		{
			// Capacity is two thirds of the maximum heap in KiB; for example, a 65536 KiB heap
			// gives 43690. The cache is built on first construction and shared afterwards.
			int maxMem = (int)(Runtime.getRuntime().maxMemory()/1024);
			int cacheSize = maxMem*2/3;
			bitmapCache = new BitmapCache(cacheSize);
		}

		if (loader == null)
		{
			// A single worker thread serves every store.
			loader = new Loader(1);
			loader.begin();
		}
	}

	public void clearCache()
	{
		if (cacheLocked)
		{
			try { cacheLocked.wait(); } catch (InterruptedException e) { Log.e("ImageStore.clearCache", "interrupted", e); }
		}
		// The cache is static, so every store's images lose their levels, each through
		// entryRemoved.
		bitmapCache.evictAll();
	}

	public Image getImage(ResourcePath path)
	{
		return getImage(path, true);
	}

	public Image findImageById(int id)
	{
		for (int i = 0; i < this.imgs.size(); i++)
		{
			if (this.imgs.get(i).id == id)
				return this.imgs.get(i);
		}
		return null;
	}

	public Image getImage(ResourcePath path, boolean process)
	{
		// Images are deduplicated by path; a repeat request returns the existing image even if
		// process differs.
		Image img = pathMap.get(path);
		if (img == null)
		{
			img = new Image(path, loader, process);
			this.imgs.add(img);
			this.pathMap.put(path, img);
		}
		return img;
	}

	/**
	 * Reuses an image with the same path if one exists; otherwise it creates a new image with a
	 * fresh id that reprocesses orig's path.
	 */
	public Image importImage(Image orig)
	{
		ResourcePath path = orig.getPath();
		Image img;
		if (this.pathMap.containsKey(path))
			img = this.pathMap.get(path);
		else
		{
			img = new Image(orig, loader, true);
			this.imgs.add(img);
			this.pathMap.put(path, img);
		}
		return img;
	}

	public boolean wasLoadingAt(long time)
	{
		// time must come from SystemClock.uptimeMillis, the clock used for finishTime.
		return loader.wasRunning(time);
	}

	public void processAll()
	{
		for (int i = 0; i < imgs.size(); i++)
		{
			if (!imgs.get(i).isValid())
				imgs.get(i).process();
		}
	}

	public void reset()
	{
		this.clearCache();
		imgs.clear();
		pathMap.clear();
	}

	public static class Loader
	{
		private static class WakeLock { }

		private class Worker extends Thread
		{
			public Worker()
			{
			}

			public void run()
			{
				while (keepGoing)
				{
					ImgLevel itm = stack.pop();
					if (itm == null)
					{
						synchronized (execLock)
						{
							// The worker waits only while nothing is pending; a null pop with work
							// still pending loops again. Each finished level decrements the count,
							// stamps finishTime and calls the callback under its lock.
							if (incompleteCount.get() == 0)
								try { execLock.wait(); } catch (InterruptedException e) { }
						}
					}
					else
					{
						itm.img.loadLevel(itm.level, false);
						synchronized(incompleteCount)
						{
							incompleteCount.decrementAndGet();
							finishTime = SystemClock.uptimeMillis();
						}
						if (callback != null)
						{
							synchronized (callback)
							{
								callback.imageLoaded();
							}
						}
					}
				}
			}
		};

		private SyncStack<ImgLevel> stack;
		WakeLock execLock;
		private AtomicInteger incompleteCount;
		private long finishTime = 0;
		OnImageLoad callback = null;

		boolean keepGoing;
		Worker[] threads;

		public Loader(int threadcount)
		{
			this.stack = new SyncStack<ImgLevel>();
			this.incompleteCount = new AtomicInteger();
			this.incompleteCount.set(0);
			this.execLock = new WakeLock();
			this.keepGoing = true;
			threads = new Worker[threadcount];
		}

		public boolean wasRunning(long since)
		{
			// True while any level is pending, or if the last load finished later than 10 ms
			// before since.
			return (incompleteCount.get() >= 1) || finishTime > since - 10;
		}

		public void setOnImageLoad(OnImageLoad callback)
		{
			this.callback = callback;
		}

		public void begin()
		{
			for (int i = 0; i < threads.length; i++)
			{
				threads[i] = new Worker();
				threads[i].start();
			}
		}

		public void load(Image img, int level)
		{
			synchronized (execLock)
			{
				// Counting and pushing under execLock before notify means a worker cannot miss the
				// wakeup between its count check and its wait.
				incompleteCount.incrementAndGet();
				stack.push(new ImgLevel(img, level));
				execLock.notify();
			}
		}

		/**
		 * Clears keepGoing, wakes idle workers and joins them; a worker that is decoding finishes
		 * that level first.
		 */
		public void stop()
		{
			keepGoing = false;
			synchronized (execLock)
			{
				execLock.notifyAll();
			}

			for (int i = 0; i < threads.length; i++)
			{
				try { threads[i].join(); } catch (InterruptedException e) { }
			}
		}
	};

	private static class ImgLevel
	{
		Image img;
		int level;

		public ImgLevel(Image img, int level)
		{
			this.img = img;
			this.level = level;
		}

		@Override
		public boolean equals(Object b)
		{
			if (b instanceof ImgLevel)
			{
				ImgLevel bb = (ImgLevel)b;
				// Compares images by identity, consistent with the hash built from img.hashCode(),
				// so each image and level pair is one cache key.
				return bb.img == this.img && bb.level == this.level;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return ((this.img.hashCode() + 17*31) * 31) + this.level;
		}
	}

	public static interface OnImageLoad
	{
		public void imageLoaded();
	}
}
