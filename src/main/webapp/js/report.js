// the client side of the report page
function writeHidden(name, value) {
  document.write('<INPUT type="hidden" name="' + name + '" value="' + String(value).replace(/&/g, '&amp;').replace(/"/g, '&quot;') + '">');
}

function doSubmit(form, op) {
  form.cOp.value = op;
  form.submit();
}
