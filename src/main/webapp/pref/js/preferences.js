// the media choices of the preferences page: the compression select takes the colour of its chosen option
function onMediaCompressionSelected() {
  var sel = document.getElementById("up_media_compression");
  if (sel) sel.style.color = sel.options[sel.selectedIndex].style.color;
}

function onMediaTypeSelected(init) {
  onMediaCompressionSelected();
}
