// Injected by YouTubeActivity after it sets window.__tuvisionBlockerEnabled. Hides ad elements and
// skips video ads only while that flag is true; snapshot() returns this page's counters.
(function () {
  if (window.__tuvisionYoutubeFilter) return;
  var ADS = 'ytd-ad-slot-renderer, ytd-in-feed-ad-layout-renderer, ytd-display-ad-renderer, '
    + 'ytd-promoted-sparkles-web-renderer, ytd-banner-promo-renderer, ytd-statement-banner-renderer, '
    + 'ytm-promoted-sparkles-web-renderer, ytm-companion-ad-renderer, ad-slot-renderer, '
    + '#masthead-ad, #player-ads, .ytp-ad-overlay-container';
  var SKIP = '.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button';
  var counts = { hiddenElements: 0, skippedAds: 0 };
  var queued = false;

  function scan() {
    queued = false;
    if (!window.__tuvisionBlockerEnabled) return;
    document.querySelectorAll(ADS).forEach(function (element) {
      if (element.style.display === 'none') return;
      element.style.setProperty('display', 'none', 'important');
      counts.hiddenElements++;
    });
    var button = document.querySelector(SKIP);
    var video = document.querySelector('.ad-showing video');
    if (button) {
      button.click();
      counts.skippedAds++;
    } else if (video && isFinite(video.duration) && video.currentTime < video.duration) {
      video.currentTime = video.duration;
      counts.skippedAds++;
    }
  }

  window.__tuvisionYoutubeFilter = {
    snapshot: function () {
      return { hiddenElements: counts.hiddenElements, skippedAds: counts.skippedAds };
    }
  };
  new MutationObserver(function () {
    if (!queued) { queued = true; setTimeout(scan, 200); }
  }).observe(document.documentElement, { childList: true, subtree: true });
  scan();
})();
