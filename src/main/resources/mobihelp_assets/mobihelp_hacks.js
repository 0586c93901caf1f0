/*
 * Loaded into every solution article; the page calls correctIframe() on load. Sizes embedded
 * iframes, videos and objects to the width of the viewport, keeping their aspect ratio.
 */
function correctIframe() {
  var width = document.body.clientWidth || window.innerWidth;
  var style = window.getComputedStyle ? window.getComputedStyle(document.body) : null;
  if (style) {
    width -= (parseFloat(style.paddingLeft) || 0) + (parseFloat(style.paddingRight) || 0);
  }
  var tags = ['iframe', 'video', 'embed', 'object'];
  for (var t = 0; t < tags.length; t++) {
    var items = document.getElementsByTagName(tags[t]);
    for (var i = 0; i < items.length; i++) {
      var item = items[i];
      var oldWidth = parseInt(item.getAttribute('width'), 10) || item.offsetWidth;
      var oldHeight = parseInt(item.getAttribute('height'), 10) || item.offsetHeight;
      var height = (oldWidth > 0 && oldHeight > 0)
          ? Math.round(width * oldHeight / oldWidth)
          : Math.round(width * 9 / 16);
      item.setAttribute('width', width);
      item.setAttribute('height', height);
      item.style.width = width + 'px';
      item.style.height = height + 'px';
    }
  }
}
