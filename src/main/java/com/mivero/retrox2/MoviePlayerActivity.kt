package com.mivero.retrox2

// JS that looks for an m3u8/mp4 link in the page, or the src of the first <video>.
private const val SNIFF_JS = """
(function(){
  try {
    var html = document.documentElement ? document.documentElement.innerHTML : '';
    var re = /https?:\/\/[^"'\\s<>]+\.(m3u8|mp4)[^"'\\s<>]*/gi;
    var m = html.match(re);
    if (m && m.length) return m[0];
    var vids = document.getElementsByTagName('video');
    if (vids.length && vids[0].src) return vids[0].src;
  } catch (e) {}
  return '';

    override fun onResume() {
        super.onResume()
        if (SessionManager.isServiceExpired(this) && SessionManager.hasStoredSession(this)) {
            startActivity(Intent(this, ExpiredActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }

})();
"""
