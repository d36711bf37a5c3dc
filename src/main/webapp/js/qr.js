// the client script of the query/retrieve and media pages: the buttons of a study found on a DICOM node or a medium

var qrNodes = [];

// Get (Again when the study is here already) or that it is being retrieved; for an admin, Move to each other node
function comboWriteQR(rights, rsrc, syui, panm, isLocal, isStagedQR, isAdmin, d) {
  var q = '/archive/get.jsp?cDevStudy=' + rsrc + '+' + encodeURIComponent(syui);
  var h = isStagedQR ? '<i>' + esc(d.strIsRetrieving) + '</i>' : '<a href="' + q + '">' + esc(isLocal ? d.strAgain : d.strGet) + '</a>';
  for (var i = 0; isAdmin && i < qrNodes.length; i++) {
    if (qrNodes[i] != decodeURIComponent(rsrc)) h += ' <a href="' + q + '&cMoveTo=' + encodeURIComponent(qrNodes[i]) + '">' + esc(d.strMove + ' ' + qrNodes[i]) + '</a>';
  }
  document.write(h);
}

// Get, or Add to when the study is here already: imports the study from the medium
function comboWriteMedia(rights, syui, panm, isLocal, d) {
  document.write('<a href="/archive/media.jsp?cGet=' + encodeURIComponent(syui) + '">' + esc(isLocal ? d.strAddTo : d.strGet) + '</a>');
}
