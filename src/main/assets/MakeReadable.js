// Injected after Readability.js (Mozilla's, from the npm package @mozilla/readability).
// makeReadableArticle() runs Readability on a copy of the page, so the page itself is left as it
// is, and returns the article as JSON for callback.readableArticleJS:
// {"uri":{"host":...},"title":...,"byline":...,"content":...}, or "null" when the page holds no
// readable article.
function makeReadableArticle() {
  try {
    var article = new Readability(document.cloneNode(true)).parse();
    if (article == null || !article.content) {
      return "null";
    }
    return JSON.stringify({
      uri: { host: document.location.host },
      title: article.title,
      byline: article.byline,
      content: article.content
    });
  } catch (e) {
    callback.logJS("makeReadableArticle: " + e);
    return "null";
  }
}
