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
  var h = '<input type=checkbox name=cStudy form=batchForm value="' + esc(d.syui) + '"> ';
  if (d.editable) h += '<a href="/editstudy.jsp?' + q + '">' + esc(d.strEdit) + '</a> ';
  if (d.deletable && d.rights.indexOf('E') >= 0) h += '<a href="/delete.jsp?' + q + '">' + esc(d.strDelete) + '</a> ';
  if (d.isLockKnown && d.locker != null) h += '<i>' + esc(d.ownlock ? d.strLockedByYou : d.strLockedBy + ' ' + d.locker) + '</i> ';
  if (d.isChanged) h += '<b class=Changed>*</b>';
  document.write(h);
}

// the tool bar above the worklist: it posts the studies checked in the rows (opening and forwarding are other programs' work)
function comboWriteBatch(rights, d) {
  var b = function(page, label, method) {
    return '<button type=submit formaction="' + page + '"' + (method ? ' formmethod=' + method : '') + '>' + esc(label) + '</button> ';
  };
  var h = '';
  if (rights.indexOf('E') >= 0) h += b('/delete.jsp', d.strDeleteSelectedStudies) + b('/merge.jsp', d.strMergeSelectedStudies);
  if (/[RG]/.test(rights)) h += b('/batchapprove.jsp', d.strBatchApproveSelectedStudies);
  if (rights.indexOf('E') >= 0) h += b('/editstudy.jsp', d.strBatchEditSelectedStudies, 'get');
  document.write('<form name=batchForm id=batchForm method=post action="/delete.jsp">' + h + '</form>');
}
