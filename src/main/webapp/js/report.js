// the client side of the report page
function writeHidden(name, value) {
  document.write('<INPUT type="hidden" name="' + name + '" value="' + String(value).replace(/&/g, '&amp;').replace(/"/g, '&quot;') + '">');
}

function doSubmit(form, op) {
  form.cOp.value = op;
  form.submit();
}

// the Radar page (radar.jsp) in a window of the layout's size
function openRadar(width, height) {
  window.open("/radar.jsp", "radar", "width=" + parseInt(width) + ",height=" + parseInt(height) + ",resizable=yes,scrollbars=yes");
}
