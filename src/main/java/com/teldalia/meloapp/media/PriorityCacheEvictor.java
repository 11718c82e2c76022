package com.teldalia.meloapp.media;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Least-recently-used eviction in two tiers: spans of protected keys are evicted only once no
 * other span is left. SimpleCache calls the evictor under its own lock; callers of retier and
 * setMaxBytes hold that lock too.
 */
final class PriorityCacheEvictor implements CacheEvictor {

  private final Predicate<String> isProtected;
  private final TreeSet<CacheSpan> evictable = new TreeSet<>(PriorityCacheEvictor::compare);
  private final TreeSet<CacheSpan> protectedSpans = new TreeSet<>(PriorityCacheEvictor::compare);
  private long maxBytes;
  private long currentSize;

  PriorityCacheEvictor(long maxBytes, Predicate<String> isProtected) {
    this.maxBytes = maxBytes;
    this.isProtected = isProtected;
  }

  /** Sorts every span into the tier that its key's protection now gives, then evicts. */
  void retier(Cache cache) {
    ArrayList<CacheSpan> all = new ArrayList<>(evictable);
    all.addAll(protectedSpans);
    evictable.clear();
    protectedSpans.clear();
    for (CacheSpan span : all) tierOf(span.key).add(span);
    evict(cache, 0);
  }

  /** Sets a new budget and evicts down to it at once. */
  void setMaxBytes(Cache cache, long maxBytes) {
    this.maxBytes = maxBytes;
    evict(cache, 0);
  }

  @Override
  public boolean requiresCacheSpanTouches() {
    return true;
  }

  @Override
  public void onCacheInitialized() {}

  @Override
  public void onStartFile(Cache cache, String key, long position, long length) {
    if (length != C.LENGTH_UNSET) evict(cache, length);
  }

  @Override
  public void onSpanAdded(Cache cache, CacheSpan span) {
    tierOf(span.key).add(span);
    currentSize += span.length;
    evict(cache, 0);
  }

  @Override
  public void onSpanRemoved(Cache cache, CacheSpan span) {
    if (evictable.remove(span) || protectedSpans.remove(span)) currentSize -= span.length;
  }

  @Override
  public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
    onSpanRemoved(cache, oldSpan);
    onSpanAdded(cache, newSpan);
  }

  private TreeSet<CacheSpan> tierOf(String key) {
    return isProtected.test(key) ? protectedSpans : evictable;
  }

  private void evict(Cache cache, long requiredSpace) {
    while (currentSize + requiredSpace > maxBytes && !(evictable.isEmpty() && protectedSpans.isEmpty())) {
      cache.removeSpan(!evictable.isEmpty() ? evictable.first() : protectedSpans.first());
    }
  }

  private static int compare(CacheSpan a, CacheSpan b) {
    long diff = a.lastTouchTimestamp - b.lastTouchTimestamp;
    return diff == 0 ? a.compareTo(b) : (diff < 0 ? -1 : 1);
  }
}
