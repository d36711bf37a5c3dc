// the client script of the worklist and the edit page: row buttons, tool bars, inputs and filters

var inputs = {}, filters = {};
function registerInput(id, kind) { inputs[id] = kind; }
function registerFilter(name) { filters[name] = false; }
function activatedFilter(name, on) { filters[name] = on; }

function esc(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;'); }

function getImage(name, w, h, attrs) {
  document.write('<img src="/images/' + name + '.gif" width=' + w + ' height=' + h + ' border=0' + attrs + '>');
}

// the buttons of a study row
function comboWrite2Node(d) {
  var q = 'cStudy=' + encodeURIComponent(d.syui) + '&key=' + d.key;
  var h = '';
  if (d.editable) h += '<a href="/editstudy.jsp?' + q + '">' + esc(d.strEdit) + '</a> ';
  if (d.deletable) h += '<a href="/delete.jsp?' + q + '">' + esc(d.strDelete) + '</a> ';
  if (d.isLockKnown && d.locker != null) h += '<i>' + esc(d.ownlock ? d.strLockedByYou : d.strLockedBy + ' ' + d.locker) + '</i> ';
  if (d.isChanged) h += '<b class=Changed>*</b>';
  document.write(h);
}

// the tool bar above the worklist
function comboWriteBatch(rights, d) {
  var l = [d.strOpenSelectedStudies, d.strDeleteSelectedStudies, d.strForwardExportSelectedStudies,
           d.strMergeSelectedStudies, d.strBatchApproveSelectedStudies, d.strBatchEditSelectedStudies];
  var h = '';
  for (var i = 0; i < l.length; i++) h += '<span class="Button">' + esc(l[i]) + '</span> ';
  document.write('<div>' + h + '</div>');
}
