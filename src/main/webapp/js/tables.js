// the client script of the saved lists, folders, tasks and order groups: their row buttons and tool bars

function tEsc(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;'); }

// a link to the page; ask: a question whose answer goes as cName (no answer: nothing happens)
function tLink(href, label, ask) {
  return '<a href="' + tEsc(href) + '"' + (ask ? ' data-ask="' + tEsc(ask) + '" onclick="return tGo(this)"' : '') + '>' + tEsc(label) + '</a> ';
}

function tGo(a) {
  var n = prompt(a.getAttribute('data-ask'), '');
  if (n != null) location.href = a.href + '&cName=' + encodeURIComponent(n);
  return false;
}

// the tool bar of a table: a form posting the checked rows (cSel) with cAction, each button one action (action, label, question)
function tBatch(id, page, actions) {
  var h = '<form id="' + id + '" method="post" action="' + page + '"><input type=hidden name=cAction><input type=hidden name=cName>';
  for (var i = 0; i < actions.length; i++) {
    h += '<button type=button value="' + actions[i][0] + '"' + (actions[i][2] ? ' data-ask="' + tEsc(actions[i][2]) + '"' : '')
      + ' onclick="tSubmit(this)">' + tEsc(actions[i][1]) + '</button> ';
  }
  document.write(h + '</form>');
}

function tSubmit(b) {
  var f = b.form, ask = b.getAttribute('data-ask');
  if (ask) { var n = prompt(ask, ''); if (n == null) return; f.cName.value = n; }
  f.cAction.value = b.value;
  f.submit();
}

function tCheck(form, value) { return '<input type=checkbox form="' + form + '" name=cSel value="' + tEsc(value) + '"> '; }

// a saved list: open it in the worklist; a group's list (owner #group) is opened in the own group (w) and changed with G
function comboWriteList(rights, luser, llst_plain, llst, deletable, d) {
  var owner = decodeURIComponent(luser), sel = owner + '%2F' + llst, h = '';
  var group = decodeURIComponent(owner).charAt(0) == '#';
  var q = '/lists.jsp?cSel=' + sel + '&cAction=';
  if (!group || rights.indexOf('w') > -1) h += '<a href="/worklist.jsp?cList=' + sel + '">' + tEsc(llst_plain) + '</a> ';
  if (group && rights.indexOf('G') == -1) { document.write(h); return; }
  if (!deletable) h += '<i>' + tEsc(d.strSemLocked) + '</i> ';
  else h = tCheck('listBatch', decodeURIComponent(owner) + '/' + llst_plain) + h + tLink(q + 'delete', d.strDelete)
    + tLink(q + 'rename', d.strRename, d.strRename);
  if (rights.indexOf('o') > -1 && rights.indexOf('G') > -1) h += tLink(q + 'override', d.strOverride);
  document.write(h);
}

function comboWriteListBatch(rights, d) {
  tBatch('listBatch', '/lists.jsp', [['delete', d.strDeleteSelectedLists], ['merge', d.strMergeSelectedLists, d.strMergeSelectedLists]]);
}

// a folder of the user: open its studies in the worklist, delete or rename it
function comboWriteFolder(rights, luser, lflr, d) {
  var q = '/folders.jsp?cFolder=' + lflr + '&cAction=';
  document.write('<a href="/worklist.jsp?cFolder=' + luser + '%2F' + lflr + '">' + tEsc(decodeURIComponent(lflr.replace(/\+/g, ' '))) + '</a> '
    + tLink(q + 'delete', d.strDelete) + tLink(q + 'rename', d.strRename, d.strRename));
}

var tTimeAsk = 'yyyy-MM-dd HH:mm:ss';

// a waiting task: edit it, suspend it, give it another time, delete it
function comboWriteTask(rights, tskf, d) {
  var q = '/imadmin/tasks.jsp?cSel=' + tskf + '&cAction=';
  document.write(tCheck('taskBatch', decodeURIComponent(tskf.replace(/\+/g, ' '))) + '<a href="' + tEsc(q) + 'edit">' + tEsc(d.strEdit) + '</a> '
    + tLink(q + 'suspend', d.strSuspend) + tLink(q + 'schedule', d.strReschedule, tTimeAsk) + tLink(q + 'delete', d.strDelete));
}

function comboWriteTaskBatch(rights, d) {
  tBatch('taskBatch', '/imadmin/tasks.jsp', [['edit', d.strEditSelectedTasks], ['schedule', d.strScheduleSelectedTasks, tTimeAsk],
    ['delete', d.strDeleteSelectedTasks], ['suspend', d.strSuspendSelectedTasks]]);
}

// a study of an order group: the worklist of the group's studies, which leads back to cBack
function comboWriteOrderGrouping(syui, cBack, d) {
  if (syui != '') document.write(' <a href="/worklist.jsp?cGroup=' + encodeURIComponent(syui) + '&cBack=' + encodeURIComponent(cBack) + '">'
    + tEsc(d.strViewElementsGroup) + '</a>');
}
